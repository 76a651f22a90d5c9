/*
 * Boots the sample application on a random port with the user's own trace generator, enhancers and
 * consumers, and checks through a list appender on the global logger what each consumer writes.
 * Each test triggers logged calls directly on beans or over HTTP, then polls the captured events
 * for a text fragment, because asynchronous consumers may log later on other threads. Count
 * assertions see only what was logged when the first match showed up.
 */
package io.github.zalrovia.sample;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.github.zalrovia.TraceGenerator;
import io.github.zalrovia.log.DefaultLogBeanEnhancement;
import io.github.zalrovia.log.LogBean;
import io.github.zalrovia.log.LogBeanEnhancement;
import io.github.zalrovia.log.SimpleLogBeanConsumer;
import io.github.zalrovia.log.extension.ConditionLogBeanConsumerWrapper;
import io.github.zalrovia.log.extension.HttpLogBeanEnhancement;
import io.github.zalrovia.log.extension.JsonLogBeanConsumer;
import io.github.zalrovia.log.extension.PrettyHttpLogBeanConsumer;
import io.github.zalrovia.log.extension.PrettyLogBeanConsumer;
import io.github.zalrovia.log.extension.PrettyTraceMsgHttpLogBeanConsumer;
import io.github.zalrovia.log.extension.PrettyTraceMsgLogBeanConsumer;
import io.github.zalrovia.log.util.Loggers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

/**
 * The starter with an application's own beans: a trace generator, and enhancers and consumers
 * chosen by name, the global ones marked primary.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LogExtensionTest {

    /**
     * The starter's default beans are expected to back off when these exist, which
     * userBeansReplaceTheDefaults checks by bean name.
     */
    @TestConfiguration
    static class Extensions {

        @Bean
        TraceGenerator userTraceGenerator() {
            // The trace id is derived from the span id: generateSpanId gives "userSpan", then
            // generateTraceId("userSpan") gives "userTrace-userSpan", the pair that the /trace
            // check expects.
            return new TraceGenerator() {
                @Override
                public String generateTraceId(String spanId) {
                    return "userTrace-" + spanId;
                }

                @Override
                public String generateSpanId() {
                    return "userSpan";
                }
            };
        }

        @Bean
        @Primary
        LogBeanEnhancement<LogBean> plain() {
            return new DefaultLogBeanEnhancement();
        }

        @Bean
        HttpLogBeanEnhancement http() {
            return new HttpLogBeanEnhancement();
        }

        /**
         * The same applies to consumers; the simple consumer's lines are matched by "name=..."
         * fragments and the "LogBean(" prefix, the shape of LogBean's Lombok toString.
         */
        @Bean
        @Primary
        SimpleLogBeanConsumer<LogBean> simple() {
            return new SimpleLogBeanConsumer<>();
        }

        @Bean
        JsonLogBeanConsumer<LogBean> json() {
            return new JsonLogBeanConsumer<>();
        }

        @Bean
        PrettyLogBeanConsumer<LogBean> pretty() {
            return new PrettyLogBeanConsumer<>();
        }

        @Bean
        PrettyHttpLogBeanConsumer prettyHttp() {
            return new PrettyHttpLogBeanConsumer();
        }

        @Bean
        PrettyTraceMsgLogBeanConsumer<LogBean> traceMsg() {
            return new PrettyTraceMsgLogBeanConsumer<>();
        }

        @Bean
        PrettyTraceMsgHttpLogBeanConsumer traceMsgHttp() {
            return new PrettyTraceMsgHttpLogBeanConsumer();
        }

        @Bean
        ConditionLogBeanConsumerWrapper<LogBean> condition() {
            // The wrapper gets its own SimpleLogBeanConsumer instance, not the primary bean, and
            // decides per bean whether to pass it on.
            return new ConditionLogBeanConsumerWrapper<>(new SimpleLogBeanConsumer<>());
        }
    }

    @Autowired
    ApplicationContext context;
    @Autowired
    TestRestTemplate http;
    @Autowired
    SampleApplication.SampleController controller;
    @Autowired
    SampleApplication.LogService logService;
    @Autowired
    SampleApplication.AsyncLogService asyncLogService;

    final ListAppender<ILoggingEvent> logged = new ListAppender<>();

    @BeforeEach
    void listen() {
        // A ListAppender ignores events until it is started, so start comes before attaching it.
        logged.start();
        ((Logger) Loggers.GLOBAL_LOGGER).addAppender(logged);
    }

    /**
     * Detaching stops appenders from piling up on the shared global logger, since each test
     * attaches one.
     */
    @AfterEach
    void stopListening() {
        ((Logger) Loggers.GLOBAL_LOGGER).detachAppender(logged);
    }

    /**
     * The GlobalLogger events whose message contains the text, waiting up to five seconds for one.
     */
    private List<ILoggingEvent> events(String text) throws InterruptedException {
        // Fifty polls at 100 ms each make the five-second bound, and the first non-empty result
        // returns at once.
        for (int i = 0; i < 50; i++) {
            List<ILoggingEvent> found;
            // Logback's AppenderBase makes doAppend synchronized on the appender, so holding the
            // same lock keeps appends from other threads out while the list is streamed.
            synchronized (logged) {
                found = logged.list.stream().filter(e -> e.getFormattedMessage().contains(text))
                        .collect(Collectors.toList());
            }
            if (!found.isEmpty()) {
                return found;
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError; its generic return type only lets the call stand as a
        // return value.
        return fail("nothing logged with " + text);
    }

    private String message(String text) throws InterruptedException {
        // Takes the earliest matching event when several match.
        return events(text).get(0).getFormattedMessage();
    }

    @Test
    void userBeansReplaceTheDefaults() {
        assertThat(context.containsBean("simpleTraceGenerator")).isFalse();
        assertThat(context.containsBean("logBeanEnhancement")).isFalse();
        assertThat(context.containsBean("logConsumer")).isFalse();
        Map<?, ?> ids = http.getForObject("/trace", Map.class);
        // Both ids come from the user generator, and the trace id embeds the span id.
        assertThat(ids.get("trace_id")).isEqualTo("userTrace-userSpan");
        assertThat(ids.get("span_id")).isEqualTo("userSpan");
    }

    @Test
    void methodNamesWinOverClassNamesOverGlobalBeans() throws Exception {
        logService.byClass("ann");
        // has checks for the key, not for a value, so the JSON of an HttpLogBean with a null
        // endpoint passes; a class-level name picks the http enhancer here.
        assertThat(new ObjectMapper().readTree(message("\"name\":\"byClass\"")).has("endpoint")).isTrue();
        logService.byMethod();
        // A method-level name overrides the class one and picks an enhancer whose bean has no
        // endpoint field.
        assertThat(new ObjectMapper().readTree(message("\"name\":\"byMethod\"")).has("endpoint")).isFalse();
        logService.pretty(5L);
        // Pretty output is made of "key: value" lines, so no JSON brace appears.
        assertThat(message("name: pretty")).doesNotContain("{");
        controller.hello("global");
        // The global call falls back to the primary consumer, whose line is LogBean's toString.
        assertThat(message("name=hello")).startsWith("LogBean(");
    }

    @Test
    void aMissingBeanOrNameIsOnlyAWarning() throws Exception {
        // Both calls still return their value even though the logging bean or name cannot be
        // resolved.
        assertThat(logService.missing()).isEqualTo("still");
        assertThat(logService.unnamed()).isEqualTo("still");
        List<ILoggingEvent> warnings = events("@Log handle exception");
        // One WARN per failed call, so exactly two events.
        assertThat(warnings).hasSize(2).allMatch(e -> e.getLevel() == Level.WARN);
    }

    @Test
    void asyncConsumersRunOnTheNamedExecutorOrTheCommonPool() throws Exception {
        logService.asyncNamed();
        // The "pool-" prefix is the JDK default thread factory's naming, used by the pools that
        // Executors creates.
        assertThat(events("\"name\":\"async\"").get(0).getThreadName()).startsWith("pool-");
        asyncLogService.run();
        // CompletableFuture's default pool: the common pool, or a thread a task where it has one core
        assertThat(events("name=asyncCommon").get(0).getThreadName())
                .isNotEqualTo(Thread.currentThread().getName()).doesNotStartWith("pool-");
    }

    @Test
    void httpDetailsAreFilledInsideARequestOnly() throws Exception {
        http.getForObject("/http", String.class);
        // TestRestTemplate connects to localhost, so the recorded ip is 127.0.0.1.
        assertThat(message("endpoint: /http")).contains("ip: 127.0.0.1\n", "httpMethod: GET\n", "name: http\n");
        // Both the HTTP call and the direct call produce a line containing "name: http", so
        // clearing keeps the next lookup from finding the first one.
        logged.list.clear();
        controller.http();
        // Outside a request there is nothing to read the http fields from, so endpoint prints
        // null, while the return value is still recorded.
        assertThat(message("name: http")).contains("endpoint: null\n", "returnArg:\n  java.lang.String -> http\n");
    }

    @Test
    void jsonConsumerWritesTheBeanAsOneLine() throws Exception {
        logService.byClass("ann");
        String line = message("\"name\":\"byClass\"");
        JsonNode json = new ObjectMapper().readTree(line);
        // No newline means the bean is written without indentation.
        assertThat(line).doesNotContain("\n");
        assertThat(json.get("parameterNames").get(0).asText()).isEqualTo("name");
        assertThat(json.get("parameterArgs").get(0).asText()).isEqualTo("ann");
        assertThat(json.get("returnArg").asText()).isEqualTo("hi ann");
        // LogBean.method is marked @JsonIgnore, so the key is absent.
        assertThat(json.has("method")).isFalse();
    }

    @Test
    void prettyConsumerPrintsTheChosenFields() throws Exception {
        logService.pretty(5L);
        // The cost varies between runs, so only the fixed fields before and after it are compared;
        // parameters print as "name:type -> value", and the return value as "type -> value".
        assertThat(message("name: pretty"))
                .startsWith("\nname: pretty\nclass: " + SampleApplication.LogService.class.getName() + "\nmethod: pretty\ncost: ")
                .endsWith("\nparamArgs:\n  id:java.lang.Long -> 5\nreturnArg:\n  java.lang.String -> ok\n");
    }

    @Test
    void traceMsgConsumersPrintTheFixedLines() throws Exception {
        logService.traceMsg();
        // Both trace-message consumers print the same four header lines, here with every id null.
        List<ILoggingEvent> lines = events("日志名称:traceMsg\n追踪ID:null\n请求ID:null\n调用者ID:null\n");
        assertThat(lines).hasSize(2);
        // The two lines together hold the http fields of one consumer and the handler class and
        // method lines.
        assertThat(lines.get(0).getFormattedMessage() + lines.get(1).getFormattedMessage())
                .contains("接口地址:null\n请求IP:null\nHttp请求方法:null\n处理类:").contains("处理方法:traceMsg\n耗时:");
    }

    @Test
    void conditionDecidesWhetherTheWrappedConsumerGetsTheBean() throws Exception {
        logService.cond(1);
        logService.cond(2);
        logService.uncond(1);
        assertThat(events("name=uncond")).hasSize(1);
        // The condition let only the call returning 2 reach the wrapped consumer, while the
        // unconditioned call logged once.
        assertThat(events("name=cond,")).hasSize(1).allMatch(e -> e.getFormattedMessage().contains("returnArg=2"));
    }
}
