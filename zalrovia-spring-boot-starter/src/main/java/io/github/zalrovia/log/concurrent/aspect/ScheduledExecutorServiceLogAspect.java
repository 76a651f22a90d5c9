/*
 * Intercepts schedule, scheduleAtFixedRate and scheduleWithFixedDelay on any
 * ScheduledExecutorService and reroutes each call to a TTL-wrapped view of the same executor,
 * after the task has been wrapped by ExecutorLog. The wrapped view is built the first time a
 * target executor is seen and is kept in a static map that all three advices share. A schedule
 * call proceeds unchanged if its arguments are not (task, Long, TimeUnit) or if its task is
 * neither a Runnable nor a Callable. Unchecked exceptions reach the caller as they are, and
 * checked ones are wrapped in BaseException.
 */
package io.github.zalrovia.log.concurrent.aspect;

import com.alibaba.ttl.threadpool.TtlExecutors;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.ExecutorLog;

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

/**
 * ScheduledExecutor接口日志切面
 */
@Aspect
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class ScheduledExecutorServiceLogAspect {

    /**
     * Maps each intercepted target executor to its TTL wrapper. Nothing in this class removes
     * entries, so each target stays referenced by this map once it has been scheduled on.
     */
    private static final Map<ScheduledExecutorService, ScheduledExecutorService>
            TTL_EXECUTOR_CACHE_MAP = new ConcurrentHashMap<>();

    /**
     * Supplies the wrapped Runnable or Callable. The executor receives the task returned by the
     * helper, not the caller's original task.
     */
    private final ExecutorLog helper;

    @Pointcut("execution(* java.util.concurrent.ScheduledExecutorService+.schedule(..))")
    public void schedulePoint() {
    }

    /**
     * Matches every schedule overload by name only, so the argument checks below pick the case.
     * For example, schedule(task, 5, SECONDS) arrives as [task, Long 5, SECONDS], because getArgs
     * boxes the primitive long.
     */
    @Around(value = "schedulePoint()", argNames = "joinPoint")
    public Object scheduleAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            if (args.length != 3
                    || !(args[1] instanceof Long)
                    || !(args[2] instanceof TimeUnit)
            ) {
                // 如果schedule方法参数不符合预期, 则放行
                return joinPoint.proceed();
            }
            // The target is the executor object the call was made on, and it serves as the cache
            // key.
            ScheduledExecutorService executorService = (ScheduledExecutorService) joinPoint.getTarget();
            // 获取缓存的ttl线程池
            ScheduledExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
            // On a target's first call, the TTL wrapper is built around it and stored so that
            // later calls reuse it.
            if (ttlExecutorService == null) {
                ttlExecutorService=TtlExecutors.getTtlScheduledExecutorService(executorService);
                TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
            }
            // The Runnable check comes first, so a task that implements both Runnable and Callable
            // is scheduled as a Runnable, and its call method is not used.
            if (args[0] instanceof Runnable) {
                return ttlExecutorService.schedule(
                        helper.generateRunnable((Runnable) args[0]),
                        (long) args[1],
                        (TimeUnit) args[2]
                );
            } else if (args[0] instanceof Callable<?>) {
                return ttlExecutorService.schedule(
                        helper.generateCallable((Callable<?>) args[0]),
                        (long) args[1],
                        (TimeUnit) args[2]
                );
            } else {
                // Any other task type goes to the original method without wrapping.
                return joinPoint.proceed();
            }
        } catch (RuntimeException | Error ex) {
            // The executor's own unchecked exceptions, such as a rejected task, reach the caller as
            // they are.
            throw ex;
        } catch (Throwable e) {
            // Any other failure, a checked one from proceed(), reaches the caller as BaseException.
            throw new BaseException("ScheduledExecutorService agent exception", e);
        }
    }

    /**
     * The args binding limits this pointcut to the (Runnable, long, long, TimeUnit) shape and
     * passes those values to the advice as typed parameters.
     */
    @Pointcut(value = "execution(* java.util.concurrent.ScheduledExecutorService+.scheduleAtFixedRate(..)) && args(command, initialDelay, period, unit)", argNames = "command,initialDelay,period,unit")
    public void scheduleAtFixedRatePoint(Runnable command,
                                         long initialDelay,
                                         long period,
                                         TimeUnit unit) {
    }

    @Around(value = "scheduleAtFixedRatePoint(command, initialDelay, period, unit)", argNames = "joinPoint,command,initialDelay,period,unit")
    public Object scheduleAtFixedRateAround(ProceedingJoinPoint joinPoint,
                                            Runnable command,
                                            long initialDelay,
                                            long period,
                                            TimeUnit unit) {
        try {
            ScheduledExecutorService executorService = (ScheduledExecutorService) joinPoint.getTarget();
            ScheduledExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
            if (ttlExecutorService == null) {
                ttlExecutorService=TtlExecutors.getTtlScheduledExecutorService(executorService);
                TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
            }
            // The delay, period and unit are forwarded unchanged. Only the command is replaced by
            // the helper's wrapped Runnable.
            return ttlExecutorService.scheduleAtFixedRate(
                    helper.generateRunnable(command),
                    initialDelay,
                    period,
                    unit
            );
        } catch (RuntimeException e) {
            // A rejection from the executor, like an Error, reaches the caller as it is.
            throw e;
        } catch (Exception e) {
            // A checked exception is wrapped in BaseException with the same message that the other
            // advices use.
            throw new BaseException("ScheduledExecutorService agent exception", e);
        }
    }

    /**
     * Binds the same four-argument shape as the fixed-rate pointcut, with the delay between runs
     * in the third position.
     */
    @Pointcut(value = "execution(* java.util.concurrent.ScheduledExecutorService+.scheduleWithFixedDelay(..)) && args(command, initialDelay, delay, unit)", argNames = "command,initialDelay,delay,unit")
    public void scheduleWithFixedDelayPoint(Runnable command,
                                            long initialDelay,
                                            long delay,
                                            TimeUnit unit) {
    }

    @Around(value = "scheduleWithFixedDelayPoint(command, initialDelay, delay, unit)", argNames = "joinPoint,command,initialDelay,delay,unit")
    public Object scheduleWithFixedDelayAround(ProceedingJoinPoint joinPoint,
                                               Runnable command,
                                               long initialDelay,
                                               long delay,
                                               TimeUnit unit) {
        try {
            ScheduledExecutorService executorService = (ScheduledExecutorService) joinPoint.getTarget();
            ScheduledExecutorService ttlExecutorService = TTL_EXECUTOR_CACHE_MAP.get(executorService);
            if (ttlExecutorService == null) {
                ttlExecutorService=TtlExecutors.getTtlScheduledExecutorService(executorService);
                TTL_EXECUTOR_CACHE_MAP.put(executorService, ttlExecutorService);
            }
            // The same cached TTL executor serves this call, so one target has a single wrapper
            // whichever advice ran first.
            return ttlExecutorService.scheduleWithFixedDelay(
                    helper.generateRunnable(command),
                    initialDelay,
                    delay,
                    unit
            );
        } catch (RuntimeException e) {
            // Unchecked exceptions from the executor, such as a rejection, reach the caller
            // unwrapped.
            throw e;
        } catch (Exception e) {
            throw new BaseException("ScheduledExecutorService agent exception", e);
        }
    }


    /**
     * The ExecutorLog instance is supplied by whoever creates the aspect. Every wrapped task from
     * this aspect goes through it.
     */
    public ScheduledExecutorServiceLogAspect(ExecutorLog helper) {
        this.helper = helper;
    }
}
