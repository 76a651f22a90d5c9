/*
 * Snapshots a JDK ThreadPoolExecutor into a new map of pool sizes, task counts, queue state,
 * keep-alive time and rejection handler name. Callers such as the scheduled extractor may add to
 * the returned map.
 */
package io.github.zalrovia.actuator.extractor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorExtractor implements ThreadPoolExtractor<ThreadPoolExecutor>{


    @Override
    public Map<String, Object> extract(ThreadPoolExecutor threadPool) {
        // A capacity of 8 is only the starting size; the map holds twelve entries and grows as
        // needed.
        Map<String, Object> info = new HashMap<>(8);
        info.put("PoolSize", threadPool.getPoolSize());
        info.put("CorePoolSize", threadPool.getCorePoolSize());
        info.put("ActiveCount", threadPool.getActiveCount());
        info.put("MaximumPoolSize", threadPool.getMaximumPoolSize());
        info.put("LargestPoolSize", threadPool.getLargestPoolSize());
        info.put("Terminated", threadPool.isTerminated());
        // Each getter reads the live pool separately, so the values are not one consistent
        // snapshot and may disagree slightly under load.
        info.put("TaskCount", threadPool.getTaskCount());
        info.put("CompletedTaskCount", threadPool.getCompletedTaskCount());
        info.put("QueueSize", threadPool.getQueue().size());
        // An unbounded queue such as LinkedBlockingQueue reports Integer.MAX_VALUE here.
        info.put("QueueRemainingCapacity", threadPool.getQueue().remainingCapacity());
        // Converting to seconds truncates, so a 500 ms keep-alive reports 0.
        info.put("KeepAliveSeconds", threadPool.getKeepAliveTime(TimeUnit.SECONDS));
        // Only the handler's simple class name is reported, for example AbortPolicy.
        info.put("RejectedExecution", threadPool.getRejectedExecutionHandler().getClass().getSimpleName());


        return info;
    }
}
