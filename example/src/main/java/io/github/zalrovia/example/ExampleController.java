/*
 * Serves two demo endpoints. /hello hands the greeting to the injected pool and waits for the
 * result, so its logged and timed call spans a second thread. /fail always throws, so the error
 * path can be seen.
 */
package io.github.zalrovia.example;

import io.github.zalrovia.log.Log;
import io.github.zalrovia.log.LogStopWatch;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    private static final Logger log = LoggerFactory.getLogger(ExampleController.class);

    private final ThreadPoolTaskExecutor exampleExecutor;

    public ExampleController(ThreadPoolTaskExecutor exampleExecutor) {
        this.exampleExecutor = exampleExecutor;
    }

    @Log("hello")
    @LogStopWatch
    @GetMapping("/hello")
    public String hello(@RequestParam String name) throws ExecutionException, InterruptedException {
        // Blocking on get() makes the request return the pool's result; an exception thrown inside
        // the task would reach the caller wrapped in ExecutionException.
        return exampleExecutor.submit(() -> {
            log.info("greeting {} on a pool thread", name);
            return "hello " + name;
        }).get();
    }

    @Log("fail")
    @GetMapping("/fail")
    public String fail() {
        throw new IllegalStateException("example failure");
    }
}
