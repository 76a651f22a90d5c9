/*
 * Sends submit, invokeAll and invokeAny calls on any ExecutorService to a
 * TransmittableThreadLocal-aware wrapper of the same service. Each task first goes through
 * ExecutorLogHelper.generateRunnable or generateCallable. The three around methods share one cache
 * of wrappers keyed by the target instance, and each reads the raw arguments to choose which
 * overload to call on the wrapper. When no known argument shape matches, the original call
 * proceeds unchanged. Any Throwable from either path is rethrown as a BaseException with the
 * original as cause.
 */
package io.github.zalrovia.log;

import com.alibaba.ttl.threadpool.TtlExecutors;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.util.ExecutorLogHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Aspect
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class ExecutorServiceLogAspect {

    /**
     * Shared by all three advice methods: one wrapper per target ExecutorService, created on first
     * interception and reused afterwards.
     */
    private final static Map<ExecutorService, ExecutorService> TTL_EXECUTOR_CACHE_MAP = new ConcurrentHashMap<>();

    @Pointcut("execution(* java.util.concurrent.ExecutorService+.submit(..))")
    public void submitPoint() {
    }

    @Around(value = "submitPoint()", argNames = "joinPoint")
    public Object submitPoint(ProceedingJoinPoint joinPoint) {
        try {

            Object[] args = joinPoint.getArgs();
            // A call with no arguments has nothing to wrap, so it skips the cache and goes
            // straight to proceed.
            if (args.length > 0) {
                ExecutorService executorService = (ExecutorService) joinPoint.getTarget();
                ExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
                if (ttlExecutorService == null) {
                    ttlExecutorService = TtlExecutors.getTtlExecutorService(executorService);
                    TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
                }
                if (args.length == 1) {
                    // Callable is tested before Runnable, so an argument implementing both goes to
                    // submit(Callable). A null argument matches neither and falls through to
                    // proceed with the original arguments.
                    if (args[0] instanceof Callable) {
                        return ttlExecutorService.submit(ExecutorLogHelper.generateCallable((Callable<?>) args[0]));
                    } else if (args[0] instanceof Runnable) {
                        return ttlExecutorService.submit(ExecutorLogHelper.generateRunnable((Runnable) args[0]));
                    }
                } else if (args.length == 2) {
                    // Two arguments mean submit(Runnable, result). The wrapped task is submitted
                    // with the same result object, so submit(task, "done") still gives a Future
                    // whose get() returns "done" on success.
                    if (args[0] instanceof Runnable) {
                        return ttlExecutorService.submit(ExecutorLogHelper.generateRunnable((Runnable) args[0]), args[1]);
                    }
                }
            }
            return joinPoint.proceed();
        } catch (Throwable throwable) {
            throw new BaseException("ExecutorService 代理异常", throwable);
        }
    }


    @Pointcut("execution(* java.util.concurrent.ExecutorService+.invokeAll(..))")
    public void invokeAllPoint() {
    }

    @Around(value = "invokeAllPoint()", argNames = "joinPoint")
    public <V> List<Future<V>> invokeAllAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            if (args.length > 0) {
                ExecutorService executorService = (ExecutorService) joinPoint.getTarget();
                ExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
                if (ttlExecutorService == null) {
                    ttlExecutorService = TtlExecutors.getTtlExecutorService(executorService);
                    TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
                }
                if (args.length == 1) {
                    if (args[0] instanceof Collection<?>) {
                        // Each Callable in the collection is wrapped, in iteration order, into a
                        // new list, so the returned futures line up with the caller's tasks.
                        return ttlExecutorService.invokeAll(((Collection<Callable<V>>) args[0])
                                .stream().map(ExecutorLogHelper::generateCallable).collect(Collectors.toList()));
                    }
                } else if (args.length == 3) {
                    // The timed overload arrives with its long timeout boxed, which is why the
                    // check is instanceof Long. A timeout of 2 with SECONDS bounds the whole
                    // wrapped batch to two seconds.
                    if (args[0] instanceof Collection && args[1] instanceof Long && args[2] instanceof TimeUnit) {
                        return ttlExecutorService.invokeAll(((Collection<Callable<V>>) args[0])
                                .stream().map(ExecutorLogHelper::generateCallable).collect(Collectors.toList()), (Long) args[1], (TimeUnit) args[2]);
                    }
                }
            }
            return (List<Future<V>>) joinPoint.proceed();
        } catch (Throwable throwable) {
            throw new BaseException("ExecutorService 代理异常", throwable);
        }
    }

    @Pointcut("execution(* java.util.concurrent.ExecutorService+.invokeAny(..))")
    public void invokeAnyPoint() {
    }

    @Around(value = "invokeAnyPoint()", argNames = "joinPoint")
    public <V> V invokeAnyAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            if (args.length > 0) {
                ExecutorService executorService = (ExecutorService) joinPoint.getTarget();
                ExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
                if (ttlExecutorService == null) {
                    ttlExecutorService = TtlExecutors.getTtlExecutorService(executorService);
                    TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
                }
                if (args.length == 1) {
                    if (args[0] instanceof Collection) {
                        // invokeAny returns the result of one task that completed successfully, so
                        // the caller gets the value of one of its own callables. A failure or
                        // timeout, such as an ExecutionException, reaches the caller as a
                        // BaseException.
                        return ttlExecutorService.invokeAny(((Collection<Callable<V>>) args[0])
                                .stream().map(ExecutorLogHelper::generateCallable).collect(Collectors.toList()));
                    }
                } else if (args.length == 3) {
                    if (args[0] instanceof Collection && args[1] instanceof Long && args[2] instanceof TimeUnit) {
                        return ttlExecutorService.invokeAny(((Collection<Callable<V>>) args[0])
                                .stream().map(ExecutorLogHelper::generateCallable).collect(Collectors.toList()), (Long) args[1], (TimeUnit) args[2]);
                    }
                }
            }
            // Shapes not matched above, such as a null collection, run the original invokeAny with
            // the caller's own unwrapped tasks.
            return (V) joinPoint.proceed();
        } catch (Throwable throwable) {
            throw new BaseException("ExecutorService 代理异常", throwable);
        }
    }


}
