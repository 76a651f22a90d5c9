/*
 * Reroutes submit calls on any AsyncTaskExecutor so a single Runnable or Callable is wrapped first
 * by ExecutorLog and then by TransmittableThreadLocal before it reaches the real executor. One
 * AsyncTaskExecutorTtlWrapper is cached per target executor, and the advice submits through it.
 * The wrapper's methods wrap each task with TtlRunnable or TtlCallable and delegate to the target.
 * Other argument shapes go to proceed untouched. The nested wrapper class is also the base that
 * AsyncListenableTaskExecutorLogAspect extends.
 */
package io.github.zalrovia.log.concurrent.aspect;

import com.alibaba.ttl.TtlCallable;
import com.alibaba.ttl.TtlRunnable;
import com.alibaba.ttl.spi.TtlEnhanced;
import com.alibaba.ttl.spi.TtlWrapper;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.ExecutorLog;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.task.AsyncTaskExecutor;

/**
 * AsyncTaskExecutor的子类是异步任务执行器
 *<br>
 * 该执行器的子类包括比较重要的 {@link org.springframework.core.task.SimpleAsyncTaskExecutor}
 *<br>
 *该切面的核心功能是支持异步任务中链路日志打印功能
 *<p>
 *该Order为 {@link Ordered#LOWEST_PRECEDENCE} - 1, 用户根据这点自行更改
 *
 */
@SuppressWarnings("NullableProblems")
@Aspect
@Order(Ordered.LOWEST_PRECEDENCE-1)
public class AsyncTaskExecutorLogAspect {

    /**
     * 缓存已经包装过的线程池，避免重复包装造成空间浪费{k=被包装线程池,v=包装后线程池}
     */
    private static final Map<AsyncTaskExecutor, AsyncTaskExecutor> TTL_EXECUTOR_CACHE_MAP
            = new ConcurrentHashMap<>();



    /**
     * 切点:{@link AsyncTaskExecutor#submit(Runnable)}
     */
    @Pointcut("execution(* org.springframework.core.task.AsyncTaskExecutor+.submit(..))")
    public void submitPoint() {
    }

    @SuppressWarnings("unchecked")
    @Around(value = "submitPoint()", argNames = "joinPoint")
    public Object submitAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            if (args.length > 0) {
                AsyncTaskExecutor taskExecutor = (AsyncTaskExecutor) joinPoint.getTarget();
                // Keyed through the target's own equals and hashCode; a race between two first
                // calls can build two wrappers, and the later put is kept.
                AsyncTaskExecutor ttlTaskExecutor = TTL_EXECUTOR_CACHE_MAP.get(taskExecutor);
                if (ttlTaskExecutor == null) {
                    ttlTaskExecutor = new AsyncTaskExecutorTtlWrapper(taskExecutor, true);
                    TTL_EXECUTOR_CACHE_MAP.put(taskExecutor, ttlTaskExecutor);
                }
                if (args.length == 1) {
                    // A task that is both Callable and Runnable goes down the Callable branch.
                    if (args[0] instanceof Callable) {
                        return ttlTaskExecutor.submit(helper.generateCallable((Callable<Object>) args[0]));
                    } else if (args[0] instanceof Runnable) {
                        return ttlTaskExecutor.submit(helper.generateRunnable((Runnable) args[0]));
                    }
                }
            }
            // Reached for zero or several arguments and for an argument that is neither task type.
            return joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            // The executor's own unchecked exceptions, such as a rejected task, reach the caller as
            // they are.
            throw e;
        } catch (Throwable throwable) {
            // Any other failure reaches the caller wrapped in BaseException.
            throw new BaseException("AsyncTaskExecutor agent exception", throwable);
        }
    }

    private final ExecutorLog helper;

    public AsyncTaskExecutorLogAspect(ExecutorLog helper) {
        this.helper = helper;
    }




    /**
     * Executor decorator that makes every task handed to it carry the submitting thread's
     * TransmittableThreadLocal values; it is marked TtlEnhanced and can be unwrapped via
     * TtlWrapper.
     */
    static class AsyncTaskExecutorTtlWrapper implements AsyncTaskExecutor,
            TtlWrapper<AsyncTaskExecutor>, TtlEnhanced {

        private final AsyncTaskExecutor executor;
        /**
         * See {@link TtlRunnable#get(Runnable, boolean, boolean)}
         * and {@link TtlCallable#get(Callable, boolean, boolean)}.
         */
        protected final boolean idempotent;


        AsyncTaskExecutorTtlWrapper(AsyncTaskExecutor executor, boolean idempotent) {
            this.executor = executor;
            this.idempotent = idempotent;
        }

        @Override
        public AsyncTaskExecutor unwrap() {
            // Gives back the decorated executor exactly as passed to the constructor.
            return executor;
        }

        @Override
        public void execute(Runnable task, long startTimeout) {
            // The start-timeout overload is delegated too, so tasks passed this way also get the
            // TtlRunnable wrapper.
            executor.execute(Objects.requireNonNull(TtlRunnable.get(task, false, idempotent)), startTimeout);
        }

        @Override
        public Future<?> submit(Runnable task) {
            // With idempotent true, an already wrapped TtlRunnable is passed on as is rather than
            // wrapped twice; false as the second argument keeps the captured values referenced
            // after the run.
            return executor.submit(Objects.requireNonNull(TtlRunnable.get(task, false, idempotent)));
        }

        @Override
        public <T> Future<T> submit(Callable<T> task) {
            return executor.submit(Objects.requireNonNull(TtlCallable.get(task, false, idempotent)));
        }

        @Override
        public void execute(Runnable task) {
            executor.execute(Objects.requireNonNull(TtlRunnable.get(task, false, idempotent)));
        }

        @Override
        public boolean equals(Object o) {
            // Two wrappers are equal when they are the same class around equal executors, and
            // hashCode follows the inner executor, matching equals.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AsyncTaskExecutorTtlWrapper that = (AsyncTaskExecutorTtlWrapper) o;
            return executor.equals(that.executor);
        }

        @Override
        public int hashCode() {
            return executor.hashCode();
        }

        @Override
        public String toString() {
            return getClass().getName() + " - " + executor.toString();
        }
    }

}
