/*
 * Reroutes submit, invokeAll and invokeAny on any ExecutorService so each task is wrapped first by
 * ExecutorLog and then run through a TransmittableThreadLocal executor service from TtlExecutors.
 * All three advices share one cache from target service to its wrapper and follow the same steps:
 * find or build the wrapper, wrap every task held in a recognised argument shape, and call the
 * same method on the wrapper. Argument shapes that are not recognised go to proceed unchanged.
 * Unchecked exceptions pass through; checked ones, such as InterruptedException,
 * ExecutionException or TimeoutException, come back wrapped in BaseException.
 */
package io.github.zalrovia.log.concurrent.aspect;

import com.alibaba.ttl.threadpool.TtlExecutors;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.ExecutorLog;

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

/**
 * {@link ExecutorService}相关
 * <br>
 * 允许子类{@link java.util.concurrent.ThreadPoolExecutor}, {@link java.util.concurrent.ScheduledThreadPoolExecutor}执行任务时
 * <br>
 * 传递链路日志
 *   <p>
 * 该Order为 {@link Ordered#LOWEST_PRECEDENCE} - 1, 用户根据这点自行更改
 */
@Aspect
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class ExecutorServiceLogAspect {

    /**
     * 缓存已经包装过的线程池，避免重复包装造成空间浪费{k=被包装线程池,v=包装后线程池}
     */
    private static final Map<ExecutorService, ExecutorService> TTL_EXECUTOR_CACHE_MAP
            = new ConcurrentHashMap<>();



    /**
     * Matches every submit overload; the advice tells them apart by argument count and type.
     */
    @Pointcut("execution(* java.util.concurrent.ExecutorService+.submit(..))")
    public void submitPoint() {
    }

    @SuppressWarnings("unchecked")
    @Around(value = "submitPoint()", argNames = "joinPoint")
    public Object submitAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            if (args.length > 0) {
                ExecutorService executorService = (ExecutorService) joinPoint.getTarget();
                // The target is the cache key, so a second call on the same pool reuses its
                // wrapper; two first calls at once may each build one, and the later is kept.
                ExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
                if (ttlExecutorService == null) {
                    ttlExecutorService = TtlExecutors.getTtlExecutorService(executorService);
                    TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
                }
                if (args.length == 1) {
                    // Callable is tested first, so a task that is both Callable and Runnable is
                    // submitted as a Callable.
                    if (args[0] instanceof Callable) {
                        return ttlExecutorService.submit(helper.generateCallable((Callable<Object>) args[0]));
                    } else if (args[0] instanceof Runnable) {
                        return ttlExecutorService.submit(helper.generateRunnable((Runnable) args[0]));
                    }
                } else if (args.length == 2 && args[0] instanceof Runnable) {
                    // submit(Runnable, result): only the task is wrapped, and the given result is
                    // passed on so the future still yields it.
                    return ttlExecutorService.submit(helper.generateRunnable((Runnable) args[0]), args[1]);
                }
            }
            // Reached for zero arguments, a single argument that is neither task type, and two
            // arguments whose first is not a Runnable.
            return joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            // The executor's own unchecked exceptions, such as a rejected task, reach the caller as
            // they are.
            throw e;
        } catch (Throwable throwable) {
            // Any other failure reaches the caller wrapped in BaseException.
            throw new BaseException("ExecutorService agent exception", throwable);
        }

    }

    @Pointcut("execution(* java.util.concurrent.ExecutorService+.invokeAll(..))")
    public void invokeAllPoint() {
    }

    @SuppressWarnings("unchecked")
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
                // invokeAll(tasks): each Callable is wrapped into a new list, leaving the caller's
                // collection as it was, and the futures come back in that list's order.
                if (args.length == 1 && args[0] instanceof Collection) {
                    return ttlExecutorService.invokeAll(((Collection<Callable<V>>) args[0]).stream()
                            .map(e -> helper.<V>generateCallable(e))
                            .collect(Collectors.toList()));
                } else if (args.length == 3 && args[0] instanceof Collection && args[1] instanceof Long && args[2] instanceof TimeUnit) {
                    return ttlExecutorService.invokeAll(((Collection<Callable<V>>) args[0]).stream()
                                    .map(e -> helper.<V>generateCallable(e))
                                    .collect(Collectors.toList()),
                            (long) args[1],
                            (TimeUnit) args[2]);
                }
            }
            // Falls back to the target's own invokeAll for shapes not recognised above.
            return (List<Future<V>>) joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable throwable) {
            throw new BaseException("ExecutorService agent exception", throwable);
        }

    }


    @Pointcut("execution(* java.util.concurrent.ExecutorService+.invokeAny(..))")
    public void invokeAnyPoint() {
    }

    @SuppressWarnings("unchecked")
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
                // invokeAny(tasks): every Callable gets the same double wrapping, and the result
                // of the one that completes is returned as V.
                if (args.length == 1 && args[0] instanceof Collection) {
                    return ttlExecutorService.invokeAny(((Collection<Callable<V>>) args[0]).stream()
                            .map(e -> helper.<V>generateCallable(e))
                            .collect(Collectors.toList()));
                } else if (args.length == 3 && args[0] instanceof Collection && args[1] instanceof Long && args[2] instanceof TimeUnit) {
                    return ttlExecutorService.invokeAny(((Collection<Callable<V>>) args[0]).stream()
                                    .map(e -> helper.<V>generateCallable(e))
                                    .collect(Collectors.toList()),
                            (long) args[1],
                            (TimeUnit) args[2]);
                }
            }
            // Falls back to the target's own invokeAny when no shape above matched.
            return (V) joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable throwable) {
            throw new BaseException("ExecutorService agent exception", throwable);
        }

    }

    /**
     * Supplies the trace wrapping applied to every task before it reaches the
     * TransmittableThreadLocal service.
     */
    private final ExecutorLog helper;

    public ExecutorServiceLogAspect(ExecutorLog helper) {
        this.helper = helper;
    }


}
