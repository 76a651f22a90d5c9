/*
 * Reports a scheduled pool's metrics by reusing the plain ThreadPoolExecutor extractor for the
 * common fields, then adding the three scheduled-pool policy flags.
 */
package io.github.zalrovia.actuator.extractor;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ScheduledThreadPoolExecutorExtractor implements ThreadPoolExtractor<ScheduledThreadPoolExecutor> {

    private final ThreadPoolExecutorExtractor threadPoolExecutorExtractor;

    public ScheduledThreadPoolExecutorExtractor() {
        threadPoolExecutorExtractor = new ThreadPoolExecutorExtractor();
    }

    @Override
    public Map<String, Object> extract(ScheduledThreadPoolExecutor threadPool) {
        // The delegate builds a new map on each call, so the keys added below never leak into
        // another pool's result.
        Map<String, Object> info = threadPoolExecutorExtractor.extract(threadPool);
        info.put("ContinueExistingPeriodicTasksAfterShutdownPolicy", threadPool.getContinueExistingPeriodicTasksAfterShutdownPolicy());
        info.put("ExecuteExistingDelayedTasksAfterShutdownPolicy", threadPool.getExecuteExistingDelayedTasksAfterShutdownPolicy());
        info.put("RemoveOnCancelPolicy", threadPool.getRemoveOnCancelPolicy());
        return info;
    }
}
