/*
 * Intercepts the schedule, scheduleAtFixedRate and scheduleWithFixedDelay methods of TaskScheduler
 * and its subtypes, and reroutes the Runnable overloads it recognises through a
 * TaskSchedulerTtlWrapper cached per scheduler. Each advice first passes the caller's task through
 * ExecutorLog.generateRunnable. It then calls the matching overload on the wrapper, which wraps
 * that result in a TtlRunnable and forwards it to the original scheduler. All three advices share
 * the static map, so a scheduler gets one wrapper no matter which method is called first. Calls
 * that match no known overload run through proceed() untouched; unchecked throwables propagate as
 * they are, and checked ones become BaseException.
 */
package io.github.zalrovia.log.concurrent.aspect;

import com.alibaba.ttl.TtlRunnable;
import com.alibaba.ttl.spi.TtlEnhanced;
import com.alibaba.ttl.spi.TtlWrapper;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.ExecutorLog;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;

/**
 * 异步调度器切面控制器，处理TtlRunnable异步上下文
 */
@Aspect
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class TaskSchedulerLogAspect {

    /**
     * Same caching rule as the executor aspect: one wrapper per scheduler, created by a non-atomic
     * get-then-put, never evicted.
     */
    private static final Map<TaskScheduler, TaskScheduler>
            TTL_EXECUTOR_CACHE_MAP = new ConcurrentHashMap<>();

    /**
     * Produces the Runnable that is actually scheduled in place of the caller's task; the wrapper
     * applies the TtlRunnable wrapping to this result, not to the original task.
     */
    private final ExecutorLog helper;

    /**
     * The (..) pattern matches every schedule overload, whatever its arity, so the advice below
     * does the filtering.
     */
    @Pointcut("execution(* org.springframework.scheduling.TaskScheduler+.schedule(..))")
    public void schedulePoint() {
    }

    /**
     * Returns the ScheduledFuture from the rerouted call, or whatever the intercepted method
     * returns when the call is passed through.
     */
    @Around(value = "schedulePoint()", argNames = "joinPoint")
    public Object scheduleAround(ProceedingJoinPoint joinPoint) {
        try {
            // A null task fails the instanceof Runnable test, so such calls go to the original
            // method unchanged.
            Object[] args = joinPoint.getArgs();
            // Only two-argument overloads taking a Runnable are rerouted; the second argument
            // decides which one.
            if (args.length != 2 || !(args[0] instanceof Runnable)) {
                // 如果schedule方法参数不符合预期, 则放行
                return joinPoint.proceed();
            }
            // The object whose method is executing serves as the cache key, so each scheduler
            // instance, as its equals and hashCode define it, gets its own wrapper.
            TaskScheduler scheduler = (TaskScheduler) joinPoint.getTarget();
            // 获取缓存的ttl线程池
            TaskScheduler ttlScheduler = TTL_EXECUTOR_CACHE_MAP.get(scheduler);
            if (ttlScheduler == null) {
                // idempotent=true makes TtlRunnable.get return a task that is already a
                // TtlRunnable instead of wrapping it twice, which the TTL library would otherwise
                // reject.
                ttlScheduler = new TaskSchedulerTtlWrapper(scheduler, true);
                TTL_EXECUTOR_CACHE_MAP.put(scheduler, ttlScheduler);
            }
            // Trigger is tested first; Instant and Date are unrelated types, so at most one of the
            // later branches can match.
            if (args[1] instanceof Trigger) {
                // The wrapper forwards to the target's own schedule(Runnable, Trigger), so the
                // original scheduler still computes the recurrence; each run replays the values
                // captured when this call was made.
                return ttlScheduler.schedule(
                        helper.generateRunnable((Runnable) args[0]),
                        (Trigger) args[1]
                );
            } else if (args[1] instanceof Instant) {
                // Example: schedule(task, Instant.now().plusSeconds(5)) lands here and runs once,
                // about five seconds later, on the original scheduler.
                return ttlScheduler.schedule(
                        helper.generateRunnable((Runnable) args[0]),
                        (Instant) args[1]
                );
            } else if (args[1] instanceof Date) {
                // The legacy Date overload is forwarded as a Date; it is not converted to an
                // Instant here.
                return ttlScheduler.schedule(
                        helper.generateRunnable((Runnable) args[0]),
                        (Date) args[1]
                );
            } else {
                // Anything else, such as a null second argument, runs on the original scheduler
                // untouched.
                return joinPoint.proceed();
            }
        } catch (RuntimeException | Error ex) {
            // The executor's own unchecked exceptions, such as a rejected task, reach the caller as
            // they are.
            throw ex;
        } catch (Throwable e) {
            // Any other failure, a checked one from proceed(), reaches the caller wrapped in
            // BaseException.
            throw new BaseException("TaskScheduler agent exception", e);
        }
    }

    /**
     * Matches every scheduleAtFixedRate overload; the advice below picks out the four Runnable
     * forms.
     */
    @Pointcut("execution(* org.springframework.scheduling.TaskScheduler+.scheduleAtFixedRate(..))")
    public void scheduleAtFixedRatePoint() {}

    @Around(value = "scheduleAtFixedRatePoint()", argNames = "joinPoint")
    public Object scheduleAtFixedRateAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            // Unlike scheduleAround, this test lets arity 2 and 3 through to the dispatch below; a
            // longer argument list falls to the final else branch.
            if (args.length < 2
                    || !(args[0] instanceof Runnable)) {
                // 如果schedule方法参数不符合预期, 则放行
                return joinPoint.proceed();
            }
            // The same target-keyed cache lookup as in scheduleAround, sharing wrappers with the
            // other two advices.
            TaskScheduler scheduler = (TaskScheduler) joinPoint.getTarget();
            // 获取缓存的ttl线程池
            TaskScheduler ttlScheduler = TTL_EXECUTOR_CACHE_MAP.get(scheduler);
            if (ttlScheduler == null) {
                ttlScheduler = new TaskSchedulerTtlWrapper(scheduler, true);
                TTL_EXECUTOR_CACHE_MAP.put(scheduler, ttlScheduler);
            }
            // The four TaskScheduler overloads are told apart by arity and argument types:
            // (Instant, Duration), (Date, long), (Duration), (long). A long period arrives boxed
            // as Long. Example: scheduleAtFixedRate(task, 5000L) lands in the last branch.
            if (args[1] instanceof Instant && args.length == 3 && args[2] instanceof Duration) {
                // The first run starts at the given Instant, and later runs follow at the Duration
                // period measured from start to start.
                return ttlScheduler.scheduleAtFixedRate(
                        helper.generateRunnable((Runnable) args[0]),
                        (Instant) args[1],
                        (Duration) args[2]
                );
            } else if (args[1] instanceof Date && args.length == 3 && args[2] instanceof Long) {
                // Casting the Object to long unboxes the Long; the instanceof check above
                // guarantees it is not null.
                return ttlScheduler.scheduleAtFixedRate(
                        helper.generateRunnable((Runnable) args[0]),
                        (Date) args[1],
                        (long) args[2]
                );
            } else if (args[1] instanceof Duration && args.length == 2) {
                // Example: scheduleAtFixedRate(task, Duration.ofSeconds(10)) lands here; no start
                // time is given, so the original scheduler decides when the first run happens.
                return ttlScheduler.scheduleAtFixedRate(
                        helper.generateRunnable((Runnable) args[0]),
                        (Duration) args[1]
                );
            } else if (args[1] instanceof Long && args.length == 2) {
                // The Long is unboxed to the primitive overload; the instanceof check already
                // rules out null.
                return ttlScheduler.scheduleAtFixedRate(
                        helper.generateRunnable((Runnable) args[0]),
                        (long) args[1]
                );
            } else {
                // Example: (task, Date, Duration) or a null period matches no branch and runs on
                // the original scheduler without TTL wrapping.
                return joinPoint.proceed();
            }
        } catch (RuntimeException | Error ex) {
            throw ex;
        } catch (Throwable e) {
            throw new BaseException("TaskScheduler agent exception", e);
        }
    }

    /**
     * Matches every scheduleWithFixedDelay overload; dispatch mirrors the fixed-rate advice.
     */
    @Pointcut("execution(* org.springframework.scheduling.TaskScheduler+.scheduleWithFixedDelay(..))")
    public void scheduleWithFixedDelayPoint() {}

    @Around(value = "scheduleWithFixedDelayPoint()", argNames = "joinPoint")
    public Object scheduleWithFixedDelayAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            // A task that is not a Runnable, or fewer than two arguments, skips the wrapper
            // entirely.
            if (args.length < 2
                    || !(args[0] instanceof Runnable)) {
                // 如果schedule方法参数不符合预期, 则放行
                return joinPoint.proceed();
            }
            TaskScheduler scheduler = (TaskScheduler) joinPoint.getTarget();
            // 获取缓存的ttl线程池
            TaskScheduler ttlScheduler = TTL_EXECUTOR_CACHE_MAP.get(scheduler);
            if (ttlScheduler == null) {
                ttlScheduler = new TaskSchedulerTtlWrapper(scheduler, true);
                TTL_EXECUTOR_CACHE_MAP.put(scheduler, ttlScheduler);
            }
            // Same overload dispatch as scheduleAtFixedRateAround; here the long or Duration is
            // the delay between the end of one run and the start of the next.
            if (args[1] instanceof Instant && args.length == 3 && args[2] instanceof Duration) {
                return ttlScheduler.scheduleWithFixedDelay(
                        helper.generateRunnable((Runnable) args[0]),
                        (Instant) args[1],
                        (Duration) args[2]
                );
            } else if (args[1] instanceof Date && args.length == 3 && args[2] instanceof Long) {
                // The Date start and the long delay go to the wrapper's matching overload
                // unchanged.
                return ttlScheduler.scheduleWithFixedDelay(
                        helper.generateRunnable((Runnable) args[0]),
                        (Date) args[1],
                        (long) args[2]
                );
            } else if (args[1] instanceof Duration && args.length == 2) {
                return ttlScheduler.scheduleWithFixedDelay(
                        helper.generateRunnable((Runnable) args[0]),
                        (Duration) args[1]
                );
            } else if (args[1] instanceof Long && args.length == 2) {
                // Example: scheduleWithFixedDelay(task, 1000L) lands here, and the original
                // scheduler waits 1000 ms after each run finishes before it starts the next.
                return ttlScheduler.scheduleWithFixedDelay(
                        helper.generateRunnable((Runnable) args[0]),
                        (long) args[1]
                );
            } else {
                // Mixed or null arguments fall through here, for example a Date with a Duration.
                return joinPoint.proceed();
            }
        } catch (RuntimeException | Error ex) {
            throw ex;
        } catch (Throwable e) {
            throw new BaseException("TaskScheduler agent exception", e);
        }
    }

    /**
     * The helper is required by every rerouted path; the constructor stores it without checking
     * it.
     */
    public TaskSchedulerLogAspect(ExecutorLog helper) {
        this.helper = helper;
    }

    /**
     * Plain delegate that wraps each submitted task in a TtlRunnable before handing it to the real
     * scheduler. TtlEnhanced marks it as already enhanced, and unwrap() exposes the original.
     */
    static class TaskSchedulerTtlWrapper
            implements TaskScheduler, TtlWrapper<TaskScheduler>, TtlEnhanced {

        /**
         * The real scheduler; every scheduling method forwards to it after wrapping the task.
         */
        private final TaskScheduler scheduler;
        /**
         * Passed as the third argument of every TtlRunnable.get call; the aspect always constructs
         * the wrapper with true.
         */
        protected final boolean idempotent;

        TaskSchedulerTtlWrapper(TaskScheduler scheduler, boolean idempotent) {
            this.scheduler = scheduler;
            this.idempotent = idempotent;
        }

        // TtlWrapper
        @Override
        public TaskScheduler unwrap() {
            // Lets TTL utilities recover the underlying scheduler from this wrapper.
            return scheduler;
        }

        @Override
        public Clock getClock() {
            // Delegated so trigger computations use the wrapped scheduler's clock rather than the
            // interface's default clock.
            return scheduler.getClock();
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable task, Trigger trigger) {
            // TtlRunnable.get captures the calling thread's TTL values at this moment, on the
            // thread that schedules. Passing false for release-after-run keeps that snapshot after
            // each run, so a repeating trigger can replay it on every run. requireNonNull turns a
            // null result, for example a null task, into a NullPointerException before the
            // scheduler sees it.
            return scheduler.schedule(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    trigger
            );
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable task, Instant startTime) {
            // Same wrapping as the Trigger overload; a one-shot task replays the captured snapshot
            // once.
            return scheduler.schedule(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    startTime
            );
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable task, Date startTime) {
            return scheduler.schedule(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    startTime
            );
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Instant startTime, Duration period) {
            // With release-after-run false, the snapshot taken here is replayed on every
            // fixed-rate run for as long as the future is not cancelled.
            return scheduler.scheduleAtFixedRate(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    startTime,
                    period
            );
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Date startTime, long period) {
            // The long period is handed through unchanged, so the original scheduler decides its
            // unit.
            return scheduler.scheduleAtFixedRate(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    startTime,
                    period
            );
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, Duration period) {
            // This overload has no start time, so the wrapped scheduler chooses the first run.
            return scheduler.scheduleAtFixedRate(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    period
            );
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long period) {
            return scheduler.scheduleAtFixedRate(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    period
            );
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Instant startTime, Duration delay) {
            // Every delayed run replays the snapshot taken when this method was called, not the
            // values current when the run starts.
            return scheduler.scheduleWithFixedDelay(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    startTime,
                    delay
            );
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Date startTime, long delay) {
            // The Date start time is forwarded as a Date, matching the aspect's legacy branch.
            return scheduler.scheduleWithFixedDelay(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    startTime,
                    delay
            );
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, Duration delay) {
            // The Duration delay is measured by the wrapped scheduler from the end of one run to
            // the start of the next.
            return scheduler.scheduleWithFixedDelay(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    delay
            );
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long delay) {
            // Reached from the aspect's boxed-Long branch; like every method here, it throws a
            // NullPointerException on a null task rather than scheduling it.
            return scheduler.scheduleWithFixedDelay(
                    Objects.requireNonNull(
                            TtlRunnable.get(task, false, idempotent)
                    ),
                    delay
            );
        }

    }
}
