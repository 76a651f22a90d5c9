/*
 * Host application for the integration tests: it turns on the log stop watch, declares four
 * executor beans, and holds the controller and components whose annotated methods the tests call.
 * The bean names matter: "pool" is named by an async log method and matched by autowired fields in
 * StarterTest, and "rejecting" is kept apart so a test can shut it down. SampleController's
 * endpoints give a success path, trace-reading paths, and several failing paths that the error
 * handling must turn into JSON bodies. The components cover @Log with class-level @LogContext
 * defaults and per-method overrides, and @LogStopWatch on calls that nest across beans and on
 * beans that reach themselves through AbstractSelfBean.
 */
package io.github.zalrovia.sample;

import io.github.zalrovia.LogResponseEnum;
import io.github.zalrovia.filter.GlobalFilter;
import io.github.zalrovia.log.EnableLogStopWatch;
import io.github.zalrovia.log.Log;
import io.github.zalrovia.log.LogContext;
import io.github.zalrovia.log.LogStopWatch;
import io.github.zalrovia.log.extension.LogCondition;
import io.github.zalrovia.util.AbstractSelfBean;
import io.github.zalrovia.util.TtlMapUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host application of the tests: it adds the starter and nothing of its configuration.
 */
@SpringBootApplication
@EnableLogStopWatch
public class SampleApplication {

    @Bean
    public ThreadPoolTaskExecutor pool() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The prefix only names the worker threads; the bean name "pool" is what the async log
        // method and the tests refer to.
        executor.setThreadNamePrefix("pool-");
        return executor;
    }

    @Bean
    public ThreadPoolTaskExecutor rejecting() {
        return new ThreadPoolTaskExecutor();
    }

    /**
     * shutdown is named explicitly as the destroy method so the single core thread is stopped when
     * the context closes.
     */
    @Bean(destroyMethod = "shutdown")
    public ScheduledThreadPoolExecutor scheduled() {
        return new ScheduledThreadPoolExecutor(1);
    }

    @Bean
    public ThreadPoolTaskScheduler scheduler() {
        return new ThreadPoolTaskScheduler();
    }

    @RestController
    public static class SampleController {

        @Log("hello")
        @GetMapping("/hello")
        public String hello(@RequestParam String name) {
            return "hello " + name;
        }

        @Log("fail")
        @GetMapping("/fail")
        public String fail() {
            // Under @Log the tests expect this exception to reach callers wrapped in a
            // BaseException with the server-error enum and this exception as its cause.
            throw new IllegalStateException("boom");
        }

        @GetMapping("/other")
        public String other() {
            // Same kind of failure with no @Log, so the error body can be compared with and
            // without the log aspect in front.
            throw new IllegalStateException("other");
        }

        @Log("assert")
        @GetMapping("/assert")
        public String assertNotEmpty() {
            // An empty string fails the check and throws a BaseException carrying this enum, so
            // the return below is never reached.
            LogResponseEnum.LOG_ANNOTATION_ERROR.assertNotEmpty("");
            return "unreached";
        }

        @GetMapping("/number")
        public int number(@RequestParam int n) {
            return n;
        }

        @GetMapping("/trace")
        public Map<String, Object> trace() {
            // Reads what the filters placed in MDC and in TtlMapUtils for this request, so the
            // test can check both from the response body; attributes only reports whether the
            // request map is present.
            Map<String, Object> ids = new HashMap<>(MDC.getCopyOfContextMap());
            ids.put("ttl", TtlMapUtils.get("traceId"));
            ids.put("attributes", TtlMapUtils.get(GlobalFilter.REQUEST_ATTRIBUTES) != null);
            return ids;
        }

        /**
         * Overrides the class defaults for this one method, with its own enhancement and a
         * consumer bean name.
         */
        @Log(value = "http", enhancement = "http", consumers = "prettyHttp")
        @GetMapping("/http")
        public String http() {
            return "http";
        }
    }

    @Component
    @LogContext(enhancement = "http", consumers = "json")
    public static class LogService {

        @Log("byClass")
        public String byClass(String name) {
            return "hi " + name;
        }

        /**
         * Overrides only the enhancement; consumers still come from the class.
         */
        @Log(value = "byMethod", enhancement = "plain")
        public String byMethod() {
            return "plain";
        }

        @Log(value = "pretty", consumers = "pretty")
        public String pretty(Long id) {
            return "ok";
        }

        @Log(value = "traceMsg", consumers = {"traceMsg", "traceMsgHttp"})
        public void traceMsg() {
        }

        @Log(value = "missing", consumers = {"nope"})
        public String missing() {
            return "still";
        }

        @Log
        public String unnamed() {
            return "still";
        }

        @Log(value = "cond", consumers = "condition")
        @LogCondition("#n > 1 and #_ret == #n and #_errMsg == null")
        public int cond(int n) {
            return n;
        }

        /**
         * Same consumer with no condition, as the counterpart of cond.
         */
        @Log(value = "uncond", consumers = "condition")
        public int uncond(int n) {
            return n;
        }

        /**
         * Runs the logging asynchronously on the bean named "pool" declared above.
         */
        @Log(value = "async", async = true, asyncExecutorName = "pool")
        public void asyncNamed() {
        }
    }

    @Component
    @LogContext(async = true)
    public static class AsyncLogService {

        @Log("asyncCommon")
        public void run() {
        }
    }

    @Component
    public static class Outer {

        private final Inner inner;

        public Outer(Inner inner) {
            this.inner = inner;
        }

        @LogStopWatch("outer")
        public void run() {
            // Both calls run while the outer stop watch is open; the test expects one report for
            // the whole call with the inner tasks listed in it.
            inner.work();
            inner.named();
        }

        /**
         * The condition is checked against the argument; the test expects conditional(1) to give
         * no report and conditional(2) one.
         */
        @LogStopWatch(value = "conditional", condition = "#n > 1")
        public void conditional(int n) {
        }

        /**
         * With enabled = false the test expects no report from this call.
         */
        @LogStopWatch(enabled = false)
        public void disabled() {
        }

        @LogStopWatch
        public void failing(AtomicInteger calls) {
            // The counter lets the test confirm the body ran exactly once before the exception
            // propagated.
            calls.incrementAndGet();
            throw new IllegalStateException("failing");
        }
    }

    @Component
    public static class Inner {

        @LogStopWatch
        public void work() {
        }

        /**
         * taskName replaces the default ClassName.method task name; with useRandomClips the test
         * expects a '-' and a number appended to it.
         */
        @LogStopWatch(taskName = "named", useRandomClips = true)
        public void named() {
        }
    }

    @Component
    public static class SelfByType extends AbstractSelfBean<SelfByType> {

        @LogStopWatch
        public SelfByType self() {
            // self comes from AbstractSelfBean; the test expects it to be the same proxy the
            // context hands out.
            return self;
        }
    }

    @Component("selfByName")
    public static class SelfByName extends AbstractSelfBean<SelfByName> {

        @LogStopWatch
        public SelfByName self() {
            return self;
        }

        @Override
        protected String getBeanName() {
            return "selfByName";
        }
    }
}
