/*
 * Sends schedule, scheduleAtFixedRate and scheduleWithFixedDelay calls on any
 * ScheduledExecutorService to a TransmittableThreadLocal-aware wrapper of the same service,
 * replacing each task with the one ExecutorLogHelper builds from it. The three around methods
 * share a cache of wrappers keyed by the target instance. schedule inspects its raw arguments to
 * choose the Runnable or Callable overload. The two periodic pointcuts bind their four arguments
 * directly by type.
 */
package io.github.zalrovia.log;

import com.alibaba.ttl.threadpool.TtlExecutors;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.util.ExecutorLogHelper;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

@Aspect
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class ScheduledExecutorServiceLogAspect {

    /**
     * Holds one TtlExecutors scheduled wrapper per intercepted service, built on first use by any
     * of the three advice methods and reused afterwards.
     */
    private final static Map<ScheduledExecutorService, ScheduledExecutorService> TTL_EXECUTOR_CACHE_MAP = new ConcurrentHashMap<>();

    @Pointcut("execution(* java.util.concurrent.ScheduledExecutorService+.schedule(..))")
    public void schedulePoint() {
    }

    @Around(value = "schedulePoint()", argNames = "joinPoint")
    public Object scheduleAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            // Only the three-argument form, with a boxed Long delay and a TimeUnit, is rerouted.
            // Other shapes skip the cache and proceed unchanged.
            if (args.length == 3 && args[1] instanceof Long && args[2] instanceof TimeUnit) {
                ScheduledExecutorService executorService = (ScheduledExecutorService) joinPoint.getTarget();
                ScheduledExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
                if (ttlExecutorService == null) {
                    ttlExecutorService = TtlExecutors.getTtlScheduledExecutorService(executorService);
                    TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
                }
                // Runnable is tested before Callable, so a task implementing both is scheduled as
                // a Runnable and its future's get returns null rather than the result of call(). A
                // null task matches neither and proceeds unchanged.
                if (args[0] instanceof Runnable) {
                    return ttlExecutorService.schedule(ExecutorLogHelper.generateRunnable((Runnable) args[0]), (Long) args[1], (TimeUnit) args[2]);
                } else if (args[0] instanceof Callable) {
                    return ttlExecutorService.schedule(ExecutorLogHelper.generateCallable((Callable<?>) args[0]), (Long) args[1], (TimeUnit) args[2]);
                }
            }
            return joinPoint.proceed();
        } catch (Throwable throwable) {
            throw new BaseException("ScheduledExecutorService 代理异常", throwable);
        }
    }

    /**
     * The args clause matches only when the arguments fit Runnable, long, long, TimeUnit in that
     * order. It binds them by the names in argNames, which must agree with the parameter names
     * here and in the advice.
     */
    @Pointcut(value = "execution(* java.util.concurrent.ScheduledExecutorService+.scheduleAtFixedRate(..)) && args(command, initialDelay, period, unit)", argNames = "command,initialDelay,period,unit")
    public void scheduleAtFixedRatePoint(Runnable command, long initialDelay, long period, TimeUnit unit) {
    }

    @Around(value = "scheduleAtFixedRatePoint(command, initialDelay, period, unit)", argNames = "joinPoint,command,initialDelay,period,unit")
    public Object scheduleAtFixedRateAround(ProceedingJoinPoint joinPoint, Runnable command, long initialDelay, long period, TimeUnit unit) {
        try {
            ScheduledExecutorService executorService = (ScheduledExecutorService) joinPoint.getTarget();
            ScheduledExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
            if (ttlExecutorService == null) {
                ttlExecutorService = TtlExecutors.getTtlScheduledExecutorService(executorService);
                TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
            }
            // The wrapped task repeats on the wrapper's schedule: initialDelay 1 and period 5 in
            // SECONDS start runs at about 1, 6 and 11 seconds. The caller gets the wrapper's
            // ScheduledFuture to cancel it.
            return ttlExecutorService.scheduleAtFixedRate(ExecutorLogHelper.generateRunnable(command), initialDelay, period, unit);
        } catch (Exception e) {
            // Only Exception is caught here, so an Error thrown while wrapping or scheduling
            // escapes unwrapped, unlike in schedule, which wraps any Throwable.
            throw new BaseException("ScheduledExecutorService 代理异常", e);
        }
    }

    /**
     * Here the value bound to delay is the time between the end of one run and the start of the
     * next.
     */
    @Pointcut(value = "execution(* java.util.concurrent.ScheduledExecutorService+.scheduleWithFixedDelay(..)) && args(command, initialDelay, delay, unit)", argNames = "command,initialDelay,delay,unit")
    public void scheduleWithFixedDelayPoint(Runnable command, long initialDelay, long delay, TimeUnit unit) {
    }

    @Around(value = "scheduleWithFixedDelayPoint(command, initialDelay, delay, unit)", argNames = "joinPoint,command,initialDelay,delay,unit")
    public Object scheduleWithFixedDelayAround(ProceedingJoinPoint joinPoint, Runnable command, long initialDelay, long delay, TimeUnit unit) {
        try {
            ScheduledExecutorService executorService = (ScheduledExecutorService) joinPoint.getTarget();
            ScheduledExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
            if (ttlExecutorService == null) {
                ttlExecutorService = TtlExecutors.getTtlScheduledExecutorService(executorService);
                TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
            }
            // Returns the wrapper's ScheduledFuture, and cancelling it stops further repetitions.
            // As with the fixed-rate advice, only Exception is turned into a BaseException.
            return ttlExecutorService.scheduleWithFixedDelay(ExecutorLogHelper.generateRunnable(command), initialDelay, delay, unit);
        } catch (Exception e) {
            throw new BaseException("ScheduledExecutorService 代理异常", e);
        }
    }


}
