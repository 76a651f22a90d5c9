/*
 * Unit checks for the starter's building blocks, run without a full application. They cover the
 * response-enum assertions and the exceptions they raise, the exact JSON of response results, and
 * the StopWatch task rules and output formats. They also cover the print style that the stop-watch
 * selector picks and the include and exclude filtering of thread-pool info. Most tests build
 * objects directly; only the last one starts contexts, a GenericApplicationContext for the
 * contributor and two WebApplicationContextRunner instances for the auto-configuration. One test
 * writes a static field on LogStopWatchAspect and puts it back, because that field is shared with
 * every other test in the same JVM.
 */
package io.github.zalrovia.sample;

import io.github.zalrovia.CommonResponseEnum;
import io.github.zalrovia.LogResponseEnum;
import io.github.zalrovia.ServletResponseEnum;
import io.github.zalrovia.actuator.ThreadPoolInfoContributor;
import io.github.zalrovia.config.ActuatorConfiguration;
import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.EnableLogStopWatch;
import io.github.zalrovia.log.LogStopWatchAspect;
import io.github.zalrovia.log.LogStopWatchPrintEnum;
import io.github.zalrovia.log.LogStopWatchSelector;
import io.github.zalrovia.util.R;
import io.github.zalrovia.util.StopWatch;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.AnnotationMetadata;

import com.fasterxml.jackson.databind.ObjectMapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RulesTest {

    @Test
    void failingAssertsThrowTheEnumsCodeAndMessage() {
        // A null reference fails assertNotNull, and the exception keeps the enum constant, so both
        // the code 404 and the message "Not Found" come from that constant.
        BaseException e = assertThrows(BaseException.class,
                () -> ServletResponseEnum.NoHandlerFoundException.assertNotNull(null));
        assertThat(e.getResponseEnum().getCode()).isEqualTo(404);
        assertThat(e).hasMessage("Not Found");
        // The extra argument is joined to the enum's message after ": ", so an empty string with
        // "no name" gives "Log annotation error: no name".
        e = assertThrows(BaseException.class, () -> LogResponseEnum.LOG_ANNOTATION_ERROR.assertNotEmpty("", "no name"));
        assertThat(e.getResponseEnum()).isEqualTo(LogResponseEnum.LOG_ANNOTATION_ERROR);
        assertThat(e).hasMessage("Log annotation error: no name");

        CommonResponseEnum error = CommonResponseEnum.SERVER_ERROR;
        // A null Boolean fails both assertTrue and assertFalse, so null counts as neither true nor
        // false.
        assertThrows(BaseException.class, () -> error.assertTrue((Boolean) null));
        assertThrows(BaseException.class, () -> error.assertFalse((Boolean) null));
        assertThrows(BaseException.class, () -> error.assertNotEmpty(Collections.emptyList()));
        // A single space fails assertHasText yet passes assertHasLength further down, which
        // separates whitespace-only text from empty text.
        assertThrows(BaseException.class, () -> error.assertHasText(" "));
        // One null element is enough to fail; a null collection itself passes further down.
        assertThrows(BaseException.class, () -> error.assertNoNullElements(Arrays.asList("a", null)));
        // A null instance fails assertAssignable, while a non-null Integer passes assertInstanceOf
        // further down.
        assertThrows(BaseException.class, () -> error.assertAssignable(Number.class, null));

        // Each of these inputs must return normally; any exception here fails the test.
        error.assertTrue(true);
        error.assertNull(null);
        error.assertHasLength(" ");
        error.assertNotEmpty("a");
        error.assertNoNullElements(null);
        error.assertInstanceOf(Number.class, 1);
    }

    @Test
    void responsesCarryTheGivenOrTheEnumsCodeAndRenderAsJson() throws Exception {
        // A default ObjectMapper is used and the strings are compared exactly, so key order
        // counts, and a result without data must be written with no data key at all.
        ObjectMapper mapper = new ObjectMapper();
        assertThat(mapper.writeValueAsString(R.ok())).isEqualTo("{\"code\":200,\"message\":\"OK\"}");
        assertThat(mapper.writeValueAsString(R.ok("d"))).isEqualTo("{\"code\":200,\"message\":\"OK\",\"data\":\"d\"}");
        assertThat(mapper.writeValueAsString(R.ok(201, "Created", 1)))
                .isEqualTo("{\"code\":201,\"message\":\"Created\",\"data\":1}");
        assertThat(mapper.writeValueAsString(R.error500()))
                .isEqualTo("{\"code\":500,\"message\":\"Internal Server Error\"}");
        // These checks read the getters instead of JSON: an explicit code and message are kept as
        // given, and an enum argument supplies its own code or message, e.g. 408 for the
        // async-timeout enum.
        assertThat(R.ok(201, "Created").getCode()).isEqualTo(201);
        assertThat(R.ok(ServletResponseEnum.NoHandlerFoundException).getMessage()).isEqualTo("Not Found");
        assertThat(R.ok(CommonResponseEnum.OK, 2).getData()).isEqualTo(2);
        assertThat(R.error(418, "teapot").getMessage()).isEqualTo("teapot");
        assertThat(R.error(ServletResponseEnum.AsyncRequestTimeoutException).getCode()).isEqualTo(408);
    }

    @Test
    void stopWatchRefusesADoubleStartOrAStopOfATaskNotRunning() {
        // Tasks may nest: b starts while a is still running, and each stop names its own task.
        StopWatch watch = new StopWatch("w");
        watch.start("a");
        // Starting a task name that is already running throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> watch.start("a"));
        watch.start("b");
        watch.stop("b");
        watch.stop("a");
        // Once a is stopped it is no longer running, so stopping it again throws.
        assertThrows(IllegalStateException.class, () -> watch.stop("a"));
        assertThat(watch.shortSummary()).matches("StopWatch 'w': running time = \\d+ ns");
        // Tasks are listed in the order they stopped, b before a, each line as a nine-digit
        // nanosecond count, a three-digit percent and the name, and the output ends in a newline.
        assertThat(watch.prettyPrint()).containsPattern("\n\\d{9}  \\d{3}%  b\n\\d{9}  \\d{3}%  a\n$");
        assertThat(watch.toString()).matches("StopWatch 'w': .*; \\[b] took \\d+ ns = \\d+%; \\[a] took \\d+ ns = \\d+%");
    }

    /**
     * Only the print attribute is set, so the selector test can see SHORT_SUMMARY copied into the
     * aspect.
     */
    @EnableLogStopWatch(print = LogStopWatchPrintEnum.SHORT_SUMMARY)
    static class ShortSummaryApplication {
    }

    @Test
    void enableLogStopWatchChoosesThePrintStyle() {
        // LogStopWatchAspect.type is static, so it is saved here and put back in the finally
        // block; otherwise the selector's write would leak into later tests and other test classes
        // in the same JVM.
        LogStopWatchPrintEnum before = LogStopWatchAspect.type;
        try {
            // Selecting imports for the annotated class returns the aspect's class name as the
            // only import and, as a side effect checked next, sets the static print style.
            assertThat(new LogStopWatchSelector().selectImports(AnnotationMetadata.introspect(ShortSummaryApplication.class)))
                    .containsExactly(LogStopWatchAspect.class.getName());
            assertThat(LogStopWatchAspect.type).isEqualTo(LogStopWatchPrintEnum.SHORT_SUMMARY);
        } finally {
            LogStopWatchAspect.type = before;
        }
    }

    @Test
    void threadPoolInfoHonoursIncludeAndExclude() {
        // Two identical single-thread executors are registered under the names a and b so that
        // include and exclude can be told apart by bean name alone.
        GenericApplicationContext context = new GenericApplicationContext();
        for (String name : new String[]{"a", "b"}) {
            context.registerBean(name, ThreadPoolExecutor.class,
                    () -> new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));
        }
        context.refresh();
        ThreadPoolInfoContributor contributor = new ThreadPoolInfoContributor();
        contributor.setApplicationContext(context);

        // With include "*" and exclude "b", only a is listed; each key is the bean name, a '#',
        // and the executor's simple class name.
        contributor.setInclude(Collections.singleton("*"));
        contributor.setExclude(Collections.singleton("b"));
        assertThat(info(contributor).getDetails()).containsOnlyKeys("a#ThreadPoolExecutor");
        // Both names included and a excluded leaves b, so exclude wins for a name that is in both
        // sets.
        contributor.setInclude(new HashSet<>(Arrays.asList("a", "b")));
        contributor.setExclude(Collections.singleton("a"));
        assertThat(info(contributor).getDetails()).containsOnlyKeys("b#ThreadPoolExecutor");
        // An empty include set lists nothing, even though exclude still holds "a" from the step
        // before.
        contributor.setInclude(Collections.emptySet());
        assertThat(info(contributor).getDetails()).isEmpty();

        // With both properties false, the context must start without either contributor bean.
        new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(ActuatorConfiguration.class))
                .withPropertyValues("management.endpoint.info.thread-pool.enabled=false",
                        "management.endpoint.info.thread-pool.tomcat.enabled=false")
                .run(app -> assertThat(app).hasNotFailed().doesNotHaveBean("threadPoolInfoContributor")
                        .doesNotHaveBean("tomcatThreadPoolInfoContributor"));
        // a web application context with no embedded server, as in a mock web environment
        new WebApplicationContextRunner().withConfiguration(AutoConfigurations.of(ActuatorConfiguration.class))
                .run(app -> assertThat(app.getBeansOfType(InfoContributor.class))
                        .containsOnlyKeys("threadPoolInfoContributor"));
    }

    /**
     * Runs one contribution into a fresh builder, so each call reflects only the include and
     * exclude values set just before it.
     */
    private static Info info(ThreadPoolInfoContributor contributor) {
        Info.Builder builder = new Info.Builder();
        contributor.contribute(builder);
        return builder.build();
    }
}
