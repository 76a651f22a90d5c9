package io.github.zalrovia.log;

import java.util.concurrent.Callable;

/**
 * Implementations wrap a task so the trace logging context follows it onto the thread that runs
 * it.
 */
public interface ExecutorLog {

    /**
     * 生成一个包装过支持链路日志打印的Runnable
     * @param runnable 原task
     * @return r 包装任务
     */
    Runnable generateRunnable(Runnable runnable);

    /**
     * 生成一个包装过支持链路日志打印的Callable
     * @param callable 原task
     * @return c 包装任务
     */
    <V> Callable<V> generateCallable(Callable<V> callable);

}
