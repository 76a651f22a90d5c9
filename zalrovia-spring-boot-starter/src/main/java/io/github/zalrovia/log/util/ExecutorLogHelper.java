/*
 * Wraps tasks so that trace context crosses into executor threads. The submitting thread's
 * trace_id and span_id are captured when wrapping, and the task then runs under the same trace_id,
 * a fresh span_id from the TraceGenerator and the captured span as parent_id. Both wrappers clear
 * the three keys afterwards.
 */
package io.github.zalrovia.log.util;

import io.github.zalrovia.TraceGenerator;
import io.github.zalrovia.log.ExecutorLog;

import java.util.concurrent.Callable;

import org.slf4j.MDC;

/**
 * 线程池执行日志
 */
public class ExecutorLogHelper implements ExecutorLog {

    private final TraceGenerator traceGenerator;

    public ExecutorLogHelper(TraceGenerator traceGenerator) {
        this.traceGenerator = traceGenerator;
    }

    @Override
    public Runnable generateRunnable(Runnable command) {
        String traceId = MDC.get("trace_id");
        String parentSpanId = MDC.get("span_id");
        return () -> {
            MDC.put("trace_id", traceId);
            // A new span id is drawn per execution, not per wrap, so running one wrapped task
            // twice gives each run its own span.
            MDC.put("span_id", traceGenerator.generateSpanId());
            MDC.put("parent_id", parentSpanId);
            try{
                command.run();
            }finally {
                MDC.remove("trace_id");
                MDC.remove("span_id");
                MDC.remove("parent_id");
            }
        };
    }

    @Override
    public <V> Callable<V> generateCallable(Callable<V> command) {
        String traceId = MDC.get("trace_id");
        String parentSpanId = MDC.get("span_id");
        return () -> {
            MDC.put("trace_id", traceId);
            MDC.put("span_id", traceGenerator.generateSpanId());
            MDC.put("parent_id", parentSpanId);
            try{
                return command.call();
            }finally {
                MDC.remove("trace_id");
                MDC.remove("span_id");
                MDC.remove("parent_id");
            }
        };
    }
}
