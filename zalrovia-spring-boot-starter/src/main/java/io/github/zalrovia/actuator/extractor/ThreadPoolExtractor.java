package io.github.zalrovia.actuator.extractor;

import java.util.Map;

/**
 * Callers may add entries to the returned map, so it must be mutable.
 */
public interface ThreadPoolExtractor<THREAD_POOL> {
    /**
     * 提取线程池的运行信息
     *
     * @param threadPool 线程池
     * @return 信息名到值的映射
     */
    Map<String, Object> extract(THREAD_POOL threadPool);
}
