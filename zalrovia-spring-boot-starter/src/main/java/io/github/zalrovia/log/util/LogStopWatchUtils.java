/*
 * Keeps one StopWatch per trace id in a static map shared by all threads, so timings recorded
 * under one trace accumulate in the same watch.
 */
package io.github.zalrovia.log.util;

import io.github.zalrovia.util.StopWatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;

public class LogStopWatchUtils {

    private static final Map<String, StopWatch> STOP_WATCH_MAP = new ConcurrentHashMap<>();

    public static StopWatch getStopWatch(){
        String traceId = MDC.get("trace_id");
        if(!StringUtils.hasText(traceId)){
            // Without a trace id, each call gets a fresh StopWatch that nothing else shares.
            return new StopWatch("");
        }else {
            // An entry stays until cancelStopWatch runs under the same trace id.
            return STOP_WATCH_MAP.computeIfAbsent(traceId, StopWatch::new);
        }
    }

    public static void cancelStopWatch(){
        String traceId = MDC.get("trace_id");
        // ConcurrentHashMap 不允许 null 键
        if(traceId != null){
            STOP_WATCH_MAP.remove(traceId);
        }
    }
}
