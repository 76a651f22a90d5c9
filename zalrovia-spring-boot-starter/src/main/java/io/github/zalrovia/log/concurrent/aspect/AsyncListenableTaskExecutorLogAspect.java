/*
 * Reroutes submitListenable calls on any AsyncListenableTaskExecutor so that the task first gets
 * ExecutorLog's trace wrapper and then a TransmittableThreadLocal wrapper before reaching the real
 * executor. The advice looks up or creates one wrapping executor per target instance, wraps the
 * single task argument and submits it through that wrapper. The wrapper's submitListenable then
 * hands the doubly wrapped task to the target itself. Calls whose argument is not a Callable or
 * Runnable fall through to proceed unchanged.
 */
package io.github.zalrovia.log.concurrent.aspect;

import com.alibaba.ttl.TtlCallable;
import com.alibaba.ttl.TtlRunnable;
import com.alibaba.ttl.spi.TtlEnhanced;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.ExecutorLog;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.util.concurrent.ListenableFuture;

/**
 * AsyncListenableTaskExecutor的子类是异步任务执行器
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
public class AsyncListenableTaskExecutorLogAspect {

    /**
     * 缓存已经包装过的线程池，避免重复包装造成空间浪费{k=被包装线程池,v=包装后线程池}
     */
    private static final Map<AsyncListenableTaskExecutor, AsyncListenableTaskExecutor> TTL_EXECUTOR_CACHE_MAP
            = new ConcurrentHashMap<>();

    /**
     * 切点:{@link AsyncListenableTaskExecutor#submitListenable(Runnable)}
     */
    @Pointcut("execution(* org.springframework.core.task.AsyncListenableTaskExecutor+.submitListenable(..))")
    public void submitListenablePoint() {
    }

    @SuppressWarnings("unchecked")
    @Around(value = "submitListenablePoint()", argNames = "joinPoint")
    public Object submitListenableAround(ProceedingJoinPoint joinPoint) {
        try {
            Object[] args = joinPoint.getArgs();
            if (args.length > 0) {
                AsyncListenableTaskExecutor taskExecutor = (AsyncListenableTaskExecutor) joinPoint.getTarget();
                // Get-then-put is not atomic: two first calls at once may each build a wrapper,
                // and the later put is the one kept.
                AsyncListenableTaskExecutor ttlTaskExecutor = TTL_EXECUTOR_CACHE_MAP.get(taskExecutor);
                if (ttlTaskExecutor == null) {
                    ttlTaskExecutor = new AsyncListenableTaskExecutorTtlWrapper(taskExecutor, true);
                    TTL_EXECUTOR_CACHE_MAP.put(taskExecutor, ttlTaskExecutor);
                }
                if (args.length == 1) {
                    // Callable is tested first, so a task implementing both interfaces is
                    // submitted as a Callable.
                    if (args[0] instanceof Callable) {
                        return ttlTaskExecutor.submitListenable(helper.generateCallable((Callable<Object>) args[0]));
                    } else if (args[0] instanceof Runnable) {
                        return ttlTaskExecutor.submitListenable(helper.generateRunnable((Runnable) args[0]));
                    }
                }
            }
            return joinPoint.proceed();
        } catch (RuntimeException | Error e) {
            // The executor's own unchecked exceptions, such as a rejected task, reach the caller as
            // they are.
            throw e;
        } catch (Throwable throwable) {
            // Any other failure reaches the caller wrapped in BaseException.
            throw new BaseException("AsyncListenableTaskExecutor agent exception", throwable);
        }
    }

    private final ExecutorLog helper;

    public AsyncListenableTaskExecutorLogAspect(ExecutorLog helper) {
        this.helper = helper;
    }


    /**
     * Inherits execute and submit from AsyncTaskExecutorTtlWrapper and only adds the two
     * submitListenable forms.
     */
    static class AsyncListenableTaskExecutorTtlWrapper extends AsyncTaskExecutorLogAspect.AsyncTaskExecutorTtlWrapper
            implements AsyncListenableTaskExecutor, TtlEnhanced{

        /**
         * Same object the parent holds, kept with its listenable type so submitListenable can be
         * called on it.
         */
        private final AsyncListenableTaskExecutor executor;

        AsyncListenableTaskExecutorTtlWrapper(AsyncListenableTaskExecutor executor, boolean idempotent) {
            super(executor, idempotent);
            this.executor = executor;
        }

        @Override
        public ListenableFuture<?> submitListenable(Runnable task) {
            // TtlRunnable.get with idempotent true hands back a task that is already a TtlRunnable
            // instead of wrapping it again; requireNonNull turns a null result into a
            // NullPointerException.
            return executor.submitListenable(Objects.requireNonNull(TtlRunnable.get(task, false, idempotent)));
        }

        @Override
        public <T> ListenableFuture<T> submitListenable(Callable<T> task) {
            // Same as the Runnable form, with TtlCallable capturing the submitting thread's values
            // when the task is wrapped.
            return executor.submitListenable(Objects.requireNonNull(TtlCallable.get(task, false, idempotent)));
        }
    }
}
