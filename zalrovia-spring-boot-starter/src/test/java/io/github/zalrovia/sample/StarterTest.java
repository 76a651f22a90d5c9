/*
 * Integration tests that start SampleApplication on a random port and check what the starter adds
 * with no configuration of its own. They cover the default beans, trace ids taken from headers or
 * generated and cleared per request, one-line method logs and wrapped failures, and stop-watch
 * reports. They also cover trace propagation into pooled and scheduled tasks, thread-pool info,
 * JSON error bodies and a logback JSON encoder. MockMvc runs requests on the test thread, so tests
 * can read MDC and TtlMapUtils afterwards to prove cleanup, while TestRestTemplate goes through
 * the real server for the actuator and error paths. Tests that call beans directly put trace ids
 * into MDC by hand, clearMdc wipes them after each test, and log output is read back through
 * OutputCaptureExtension.
 */
package io.github.zalrovia.sample;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import io.github.zalrovia.CommonResponseEnum;
import io.github.zalrovia.LogResponseEnum;
import io.github.zalrovia.SimpleTraceGenerator;
import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.filter.BasicTraceFilter;
import io.github.zalrovia.filter.DefaultTraceFilter;
import io.github.zalrovia.filter.GlobalFilter;
import io.github.zalrovia.handler.GlobalErrorController;
import io.github.zalrovia.handler.GlobalExceptionHandler;
import io.github.zalrovia.log.DefaultLogBeanEnhancement;
import io.github.zalrovia.log.LogAspect;
import io.github.zalrovia.log.LogBeanConsumer;
import io.github.zalrovia.log.LogBeanEnhancement;
import io.github.zalrovia.log.LogHandler;
import io.github.zalrovia.log.SimpleLogBeanConsumer;
import io.github.zalrovia.log.concurrent.aspect.ExecutorLogAspect;
import io.github.zalrovia.log.concurrent.aspect.TaskSchedulerLogAspect;
import io.github.zalrovia.log.handler.SpringAopLogHandler;
import io.github.zalrovia.log.util.ExecutorLogHelper;
import io.github.zalrovia.util.TtlMapUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * The starter as an application with nothing of its own configuration joins it.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class StarterTest {

    /**
     * Shape of a generated id: 32 lowercase hex characters.
     */
    static final String HEX32 = "[0-9a-f]{32}";

    @Autowired
    ApplicationContext context;
    @Autowired
    MockMvc mvc;
    @Autowired
    TestRestTemplate http;
    @Autowired
    SampleApplication.SampleController controller;
    @Autowired
    SampleApplication.Outer outer;
    @Autowired
    ThreadPoolTaskExecutor pool;
    @Autowired
    ThreadPoolTaskExecutor rejecting;
    @Autowired
    ScheduledThreadPoolExecutor scheduled;
    @Autowired
    ThreadPoolTaskScheduler scheduler;

    /**
     * Tests write trace ids into MDC on the test thread; clearing them after each test keeps one
     * test's ids out of the next one's assertions.
     */
    @AfterEach
    void clearMdc() {
        MDC.clear();
    }

    @Test
    void registersItsDefaults() {
        // Each default is looked up by type, and for the log pipeline also checked for its default
        // implementation, so a missing or replaced bean fails here.
        assertThat(context.getBean(SimpleTraceGenerator.class)).isNotNull();
        assertThat(context.getBean(GlobalFilter.class)).isNotNull();
        assertThat(context.getBean(DefaultTraceFilter.class)).isNotNull();
        assertThat(context.getBean(LogBeanEnhancement.class)).isInstanceOf(DefaultLogBeanEnhancement.class);
        assertThat(context.getBean(LogBeanConsumer.class)).isInstanceOf(SimpleLogBeanConsumer.class);
        assertThat(context.getBean(LogHandler.class)).isInstanceOf(SpringAopLogHandler.class);
        // The log aspect is fetched by its bean name, spLogAspect.
        assertThat(context.getBean("spLogAspect")).isInstanceOf(LogAspect.class);
        assertThat(context.getBean(ExecutorLogHelper.class)).isNotNull();
        assertThat(context.getBean(ExecutorLogAspect.class)).isNotNull();
        assertThat(context.getBean(TaskSchedulerLogAspect.class)).isNotNull();
        assertThat(context.getBean(GlobalExceptionHandler.class)).isNotNull();
        assertThat(context.getBean(GlobalErrorController.class)).isNotNull();
        // Both contributors are present because this context runs an embedded server, unlike the
        // runner in RulesTest, which gets only threadPoolInfoContributor.
        assertThat(context.getBeansOfType(InfoContributor.class))
                .containsKeys("threadPoolInfoContributor", "tomcatThreadPoolInfoContributor");
    }

    @Test
    void traceIdsComeFromHeadersOrAreGeneratedAndAreClearedAfter() throws Exception {
        // The traceId, spanId and parentId headers are copied into MDC under snake-case keys, and
        // the trace id also into TtlMapUtils under "traceId".
        Map<String, Object> given = trace(mvc.perform(get("/trace")
                .header("traceId", "t1").header("spanId", "s1").header("parentId", "p1")).andReturn());
        assertThat(given).containsEntry("trace_id", "t1").containsEntry("span_id", "s1")
                .containsEntry("parent_id", "p1").containsEntry("ttl", "t1");

        // Without headers, trace and span ids are generated as 32 hex characters, and the TTL copy
        // equals the MDC trace id.
        Map<String, Object> generated = trace(mvc.perform(get("/trace")).andReturn());
        assertThat((String) generated.get("trace_id")).matches(HEX32);
        assertThat((String) generated.get("span_id")).matches(HEX32);
        assertThat(generated.get("ttl")).isEqualTo(generated.get("trace_id"));
        // MockMvc ran the request on this thread, so empty MDC entries here show the filters
        // removed them when the request ended.
        assertThat(MDC.get("trace_id")).isNull();
        assertThat(MDC.get("span_id")).isNull();
    }

    @Test
    void requestMapLivesForTheRequestOnly() throws Exception {
        // The request map is present while the controller runs, and both it and the TTL trace id
        // are gone once the request returns.
        assertThat(trace(mvc.perform(get("/trace")).andReturn())).containsEntry("attributes", true);
        assertThat(TtlMapUtils.get(GlobalFilter.REQUEST_ATTRIBUTES)).isNull();
        assertThat(TtlMapUtils.get("traceId")).isNull();
    }

    @Test
    void filtersCleanUpWhenTheChainThrows() {
        // The filters are driven directly, GlobalFilter wrapping BasicTraceFilter wrapping a chain
        // that throws, to check cleanup on an exception path the MockMvc tests do not take.
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Request attributes are bound for the call and reset in finally, so no request stays
        // bound to this thread for other tests.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        try {
            assertThrows(ServletException.class, () -> context.getBean(GlobalFilter.class).doFilter(request,
                    new MockHttpServletResponse(), (req, res) -> context.getBean(BasicTraceFilter.class)
                            .doFilter(req, res, (r, s) -> {
                                throw new ServletException("downstream");
                            })));
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
        // Even though the chain threw, neither the MDC trace id nor the request map may survive.
        assertThat(MDC.get("trace_id")).isNull();
        assertThat(TtlMapUtils.get(GlobalFilter.REQUEST_ATTRIBUTES)).isNull();
    }

    /**
     * Reads the /trace response body as a JSON object keyed by field name.
     */
    private static Map<String, Object> trace(MvcResult result) throws Exception {
        return new ObjectMapper().readValue(result.getResponse().getContentAsString(),
                new TypeReference<Map<String, Object>>() {
                });
    }

    @Test
    void logMethodLogsOneLineAndWrapsFailures(CapturedOutput output) {
        // Calling the controller bean directly skips the filters, so the trace ids the log line
        // should carry are set in MDC here.
        MDC.put("trace_id", "t4");
        MDC.put("span_id", "s4");
        assertThat(controller.hello("bob")).isEqualTo("hello bob");
        // The line goes to the GlobalLogger logger and prints every LogBean field, including
        // parameter names with their values and the return value.
        assertThat(output.getOut()).contains("GlobalLogger", "LogBean(traceId=t4, spanId=s4, parentId=null, name=hello, "
                        + "className=" + SampleApplication.SampleController.class.getName() + ", methodName=hello",
                "parameterNames=[name], parameterArgs=[bob], returnArg=hello bob, cost=");

        // A plain exception from a @Log method is wrapped into a BaseException with SERVER_ERROR,
        // keeping the original as the cause, and is logged at ERROR with its class and message.
        BaseException e = assertThrows(BaseException.class, controller::fail);
        assertThat(e.getResponseEnum()).isEqualTo(CommonResponseEnum.SERVER_ERROR);
        assertThat(e.getCause()).isInstanceOf(IllegalStateException.class).hasMessage("boom");
        assertThat(output.getOut()).containsPattern("ERROR .*GlobalLogger.*name=fail.*err=java.lang.IllegalStateException: boom");

        // A BaseException thrown inside a @Log method keeps its own enum instead of being
        // rewrapped as SERVER_ERROR.
        e = assertThrows(BaseException.class, controller::assertNotEmpty);
        assertThat(e.getResponseEnum()).isEqualTo(LogResponseEnum.LOG_ANNOTATION_ERROR);
    }

    @Test
    void stopWatchReportsOnceForTheOutermostCall(CapturedOutput output) {
        // The stop watch is named after the MDC trace id, which makes its report easy to find in
        // the captured output.
        MDC.put("trace_id", "sw");
        outer.run();
        // Splitting with limit -1 yields one more piece than there are matches, so a size of 2
        // means exactly one report for all the nested calls.
        assertThat(output.getOut().split("StopWatch 'sw'", -1)).hasSize(2);
        // Task names are the annotation value, ClassName.method when no value is given, and for
        // the named task a '-' followed by a number that may itself be negative.
        assertThat(output.getOut()).containsPattern("\\d+%  outer\n").containsPattern("\\d+%  Inner.work\n")
                .containsPattern("\\d+%  named--?\\d+\n");

        MDC.put("trace_id", "c1");
        outer.conditional(1);
        outer.disabled();
        // A false condition and enabled = false both leave no report.
        assertThat(output.getOut()).doesNotContain("StopWatch 'c1'");
        MDC.put("trace_id", "c2");
        outer.conditional(2);
        assertThat(output.getOut()).contains("StopWatch 'c2'").containsPattern("\\d+%  conditional\n");

        // With no trace id in MDC, the stop watch's name is empty.
        MDC.clear();
        outer.conditional(2);
        assertThat(output.getOut()).contains("StopWatch ''");

        AtomicInteger calls = new AtomicInteger();
        // The original exception propagates unchanged, and the counter shows the method body ran
        // once.
        assertThrows(IllegalStateException.class, () -> outer.failing(calls));
        assertThat(calls).hasValue(1);
    }

    @Test
    void poolTasksCarryTheSubmittersTrace() throws Exception {
        // Every submission path below must carry these ids into the task: the trace id unchanged,
        // the submitter's span id as the parent, and a fresh span id.
        MDC.put("trace_id", "t13");
        MDC.put("span_id", "s13");
        // Reports what MDC holds on whichever thread runs the task, as trace,parent,span.
        Callable<String> ids = () -> MDC.get("trace_id") + "," + MDC.get("parent_id") + "," + MDC.get("span_id");
        List<Callable<String>> tasks = Collections.singletonList(ids);
        // Covers the execute and submit variants of ThreadPoolTaskExecutor, the ExecutorService
        // and scheduling methods of ScheduledThreadPoolExecutor, and the scheduling methods of
        // ThreadPoolTaskScheduler; methods that take only a Runnable go through viaRunnable.
        List<String> seen = Arrays.asList(
                viaRunnable(ids, task -> {
                    pool.execute(task);
                    return null;
                }),
                pool.submit(ids).get(),
                pool.submitListenable(ids).get(),
                scheduled.submit(ids).get(),
                scheduled.invokeAll(tasks).get(0).get(),
                scheduled.invokeAny(tasks),
                scheduled.schedule(ids, 1, TimeUnit.MILLISECONDS).get(),
                viaRunnable(ids, task -> scheduled.scheduleAtFixedRate(task, 0, 1, TimeUnit.SECONDS)),
                viaRunnable(ids, task -> scheduled.scheduleWithFixedDelay(task, 0, 1, TimeUnit.SECONDS)),
                viaRunnable(ids, task -> scheduler.schedule(task, Instant.now())),
                viaRunnable(ids, task -> scheduler.scheduleAtFixedRate(task, Duration.ofSeconds(1))),
                viaRunnable(ids, task -> scheduler.scheduleWithFixedDelay(task, 1000L)));
        // Each result must read t13,s13 followed by 32 hex characters; e.g. a task that kept s13
        // as its own span id would fail the pattern.
        assertThat(seen).allMatch(s -> s.matches("t13,s13," + HEX32), "trace_id,parent_id,new span_id");
    }

    @Test
    void rejectedTasksReachTheCallerUnwrapped() {
        // Shutting the executor down makes every later submission rejected; no other test uses
        // this bean, so the shutdown affects only this test.
        rejecting.shutdown();
        // The rejection must surface as TaskRejectedException itself for execute, submit and
        // submitListenable, not wrapped by the logging aspects.
        assertThrows(TaskRejectedException.class, () -> rejecting.execute(() -> {
        }));
        assertThrows(TaskRejectedException.class, () -> rejecting.submit(() -> "x"));
        assertThrows(TaskRejectedException.class, () -> rejecting.submitListenable(() -> "x"));
    }

    /**
     * Runs a Callable through a method that takes only a Runnable and hands back what it returned,
     * or rethrows its exception.
     */
    private static String viaRunnable(Callable<String> ids, Function<Runnable, Future<?>> submit) throws Exception {
        CompletableFuture<String> seen = new CompletableFuture<>();
        Future<?> future = submit.apply(() -> {
            try {
                seen.complete(ids.call());
            } catch (Exception e) {
                seen.completeExceptionally(e);
            }
        });
        // Waits at most five seconds for the first run, so a task that never runs fails with a
        // timeout instead of hanging the test.
        String result = seen.get(5, TimeUnit.SECONDS);
        // execute returns no future, hence the null check; for periodic schedules, cancelling
        // stops further runs once the first result is read.
        if (future != null) {
            future.cancel(false);
        }
        return result;
    }

    @Test
    @SuppressWarnings("unchecked")
    void infoListsThreadPools() {
        // Goes through the real server; each pool appears under its bean name, a '#', and its
        // simple class name, and the embedded Tomcat pool under its own key.
        Map<String, Map<String, Object>> info = http.getForObject("/actuator/info", Map.class);
        assertThat(info).containsKeys("pool#ThreadPoolTaskExecutor", "scheduled#ScheduledThreadPoolExecutor",
                "scheduler#ThreadPoolTaskScheduler", "tomcatThreadPoolExecutor");
        // Each entry lists pool statistics, and the keys checked differ by executor type, e.g.
        // RemoveOnCancelPolicy only for the scheduled executor.
        assertThat(info.get("pool#ThreadPoolTaskExecutor")).containsKeys("PoolSize", "QueueSize");
        assertThat(info.get("scheduled#ScheduledThreadPoolExecutor")).containsKey("RemoveOnCancelPolicy");
        assertThat(info.get("tomcatThreadPoolExecutor")).containsKey("SubmittedCount");
    }

    @Test
    void failuresAnswerJsonErrorBodies() {
        // Each failure must give both the HTTP status and an exact JSON body of code and message.
        assertBody(http.getForEntity("/nope", String.class), 404, "{\"code\":404,\"message\":\"Not Found\"}");
        assertBody(http.getForEntity("/hello", String.class), 400,
                "{\"code\":400,\"message\":\"Bad Request. Missing Request Parameter\"}");
        assertBody(http.postForEntity("/hello?name=x", null, String.class), 405,
                "{\"code\":405,\"message\":\"Method Not Allowed\"}");
        assertBody(http.getForEntity("/number?n=abc", String.class), 400,
                "{\"code\":400,\"message\":\"Bad Request. Type Mismatch\"}");
        assertBody(http.getForEntity("/fail", String.class), 500,
                "{\"code\":500,\"message\":\"Internal Server Error\"}");
        // The body code can differ from the status: this enum's exception answers 500 with code
        // 5001.
        assertBody(http.getForEntity("/assert", String.class), 500,
                "{\"code\":5001,\"message\":\"Log annotation error\"}");
        // A method without @Log gets the same 500 body as one with it.
        assertBody(http.getForEntity("/other", String.class), 500,
                "{\"code\":500,\"message\":\"Internal Server Error\"}");
    }

    /**
     * Compares the status and the whole body text exactly.
     */
    private static void assertBody(ResponseEntity<String> response, int status, String body) {
        assertThat(response.getStatusCodeValue()).isEqualTo(status);
        assertThat(response.getBody()).isEqualTo(body);
    }

    @Test
    void selfIsTheRegisteredProxy() {
        SampleApplication.SelfByType byType = context.getBean(SampleApplication.SelfByType.class);
        SampleApplication.SelfByName byName = context.getBean("selfByName", SampleApplication.SelfByName.class);
        // The bean handed out by type is a proxy, and self must be that same proxy for both the
        // by-type and the by-name lookup.
        assertThat(AopUtils.isAopProxy(byType)).isTrue();
        assertThat(byType.self()).isSameAs(byType);
        assertThat(byName.self()).isSameAs(byName);
    }

    @Test
    void logbackJsonCarriesTheRequestsTraceId(@TempDir Path dir) throws Exception {
        // The logback configuration is built as a string that sends GlobalLogger events through a
        // composite JSON encoder, with a message field and a trace id field, into a file in the
        // temporary directory.
        Path file = dir.resolve("trace.json");
        String xml = "<configuration><appender name='traceJson' class='ch.qos.logback.core.FileAppender'>"
                + "<file>" + file + "</file>"
                + "<encoder class='net.logstash.logback.encoder.LoggingEventCompositeJsonEncoder'>"
                + "<providers class='io.github.zalrovia.log.logback.loggingevent.TraceLoggingEventJsonProviders'>"
                + "<message/><traceId class='io.github.zalrovia.log.logback.loggingevent.TraceJsonProvider'/>"
                + "</providers></encoder></appender>"
                + "<logger name='GlobalLogger'><appender-ref ref='traceJson'/></logger></configuration>";
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(loggerContext);
        // Joran applies this configuration to the running logger context, adding the appender to
        // GlobalLogger.
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        try {
            // The traceId header should end up as trace_id in the JSON line that the @Log call
            // writes.
            mvc.perform(get("/hello?name=json").header("traceId", "t19"));
        } finally {
            // Detaching in finally removes the file appender again, so later tests log as before
            // and the file is closed before it is read.
            loggerContext.getLogger("GlobalLogger").detachAndStopAllAppenders();
        }
        assertThat(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                .contains("name=hello").contains("\"trace_id\":\"t19\"");
    }
}
