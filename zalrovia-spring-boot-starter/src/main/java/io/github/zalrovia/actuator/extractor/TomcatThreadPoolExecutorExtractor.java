/*
 * Snapshots Tomcat's own ThreadPoolExecutor into a new map with the same fields as the JDK
 * extractor plus SubmittedCount. It is typed to Tomcat's executor class so it can read that extra
 * counter.
 */
package io.github.zalrovia.actuator.extractor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.tomcat.util.threads.ThreadPoolExecutor;

/**
 * <h1>tomcat 线程池解析类</h1>
 **/
public class TomcatThreadPoolExecutorExtractor implements ThreadPoolExtractor<ThreadPoolExecutor> {

    @Override
    public Map<String, Object> extract(ThreadPoolExecutor threadPool) {
        // The map starts at capacity 8 but holds thirteen entries, so it grows as needed.
        Map<String, Object> info = new HashMap<>(8);
        info.put("PoolSize", threadPool.getPoolSize());
        info.put("CorePoolSize", threadPool.getCorePoolSize());
        info.put("ActiveCount", threadPool.getActiveCount());
        info.put("MaximumPoolSize", threadPool.getMaximumPoolSize());
        info.put("LargestPoolSize", threadPool.getLargestPoolSize());
        info.put("Terminated", threadPool.isTerminated());
        // This counter can be read only from Tomcat's executor; the JDK extractor has no such
        // field.
        info.put("SubmittedCount", threadPool.getSubmittedCount());
        info.put("TaskCount", threadPool.getTaskCount());
        info.put("CompletedTaskCount", threadPool.getCompletedTaskCount());
        info.put("QueueSize", threadPool.getQueue().size());
        info.put("QueueRemainingCapacity", threadPool.getQueue().remainingCapacity());
        // Converting to seconds truncates, so a keep-alive under one second reports 0.
        info.put("KeepAliveSeconds", threadPool.getKeepAliveTime(TimeUnit.SECONDS));
        // Only the simple class name of the rejection handler is kept, not its configuration.
        info.put("RejectedExecution", threadPool.getRejectedExecutionHandler().getClass().getSimpleName());


        return info;
    }
}
