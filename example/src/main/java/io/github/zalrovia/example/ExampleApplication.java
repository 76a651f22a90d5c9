/*
 * Starts a Spring Boot application with the stopwatch logging switched on, and supplies the thread
 * pool that the controller injects to run work off the request thread.
 */
package io.github.zalrovia.example;

import io.github.zalrovia.log.EnableLogStopWatch;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 示例应用: the starter does the rest
 */
@SpringBootApplication
@EnableLogStopWatch
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ThreadPoolTaskExecutor exampleExecutor() {
        // The pool keeps two core threads, and the "example-" prefix in their names sets pool log
        // lines apart from request-thread lines.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setThreadNamePrefix("example-");
        return executor;
    }
}
