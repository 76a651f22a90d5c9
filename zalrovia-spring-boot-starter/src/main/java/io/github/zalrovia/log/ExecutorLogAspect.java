/*
 * Intercepts every execute(Runnable) call on any Executor and sends it to a
 * TransmittableThreadLocal-aware wrapper of the same executor. The wrapper receives the task that
 * ExecutorLogHelper.generateRunnable builds from the caller's command, not the command itself.
 */
package io.github.zalrovia.log;

import com.alibaba.ttl.threadpool.TtlExecutors;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.util.ExecutorLogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Aspect
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class ExecutorLogAspect {

    /**
     * Maps each intercepted executor instance to its TtlExecutors wrapper, so the wrapper is built
     * once per executor and reused on later calls.
     */
    private final static Map<Executor, Executor> TTL_EXECUTOR_CACHE_MAP = new ConcurrentHashMap<>();

    @Pointcut("execution(* java.util.concurrent.Executor+.execute(..)) && args(command)")
    public void point(Runnable command) {
    }

    @Around(value = "point(command)", argNames = "joinPoint, command")
    public Object around(ProceedingJoinPoint joinPoint, Runnable command) {
        try {
            Executor executor = (Executor) joinPoint.getTarget();
            Executor ttlExecutor = TTL_EXECUTOR_CACHE_MAP.get(executor);
            if (ttlExecutor == null) {
                ttlExecutor = TtlExecutors.getTtlExecutor(executor);
                TTL_EXECUTOR_CACHE_MAP.put(executor, ttlExecutor);
            }
            ttlExecutor.execute(ExecutorLogHelper.generateRunnable(command));
            // execute is void, so the advice yields null. Any failure, including a rejected task,
            // reaches the caller as a BaseException that carries the original cause.
            return null;
        } catch (Throwable throwable) {
            throw new BaseException("Executor 代理异常", throwable);
        }


    }
}
