/*
 * Intercepts Executor.execute on any implementing type and runs the task through a
 * TransmittableThreadLocal executor wrapper, cached per target, after ExecutorLog has wrapped it,
 * so the running thread sees the caller's trace context. The advised body is not run through
 * proceed; the wrapper forwards to the target instead.
 */
package io.github.zalrovia.log.concurrent.aspect;

import com.alibaba.ttl.threadpool.TtlExecutors;

import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.ExecutorLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * 执行{@link Executor#execute(Runnable)}时,传递链路日志内容到新线程中
 *<br>
 *该切面的核心功能是支持异步任务中链路日志打印功能
 *<p>
 *该Order为 {@link Ordered#LOWEST_PRECEDENCE} - 1, 用户根据这点自行更改
 *<p>
 *该线程池无返回值，无法处理运行异常，建议开启该类的话同时开启{@link AsyncTaskExecutorLogAspect}
 *
 */
@SuppressWarnings("NullableProblems")
@Aspect
@Order(Ordered.LOWEST_PRECEDENCE-1)
public class ExecutorLogAspect {

    /**
     * 缓存已经包装过的线程池，避免重复包装造成空间浪费{k=被包装线程池,v=包装后线程池}
     */
    private static final Map<Executor, Executor> TTL_EXECUTOR_CACHE_MAP
            = new ConcurrentHashMap<>();


    /**
     * 切点: {@link Executor#execute(Runnable)}
     */
    @Pointcut("execution(* java.util.concurrent.Executor+.execute(..)) && args(command)")
    public void point(Runnable command) {
    }

    /**
     * args(command) binds the only argument, so the advice applies only to execute calls whose
     * single argument is a Runnable.
     */
    @Around(value = "point(command)", argNames = "joinPoint, command")
    public Object around(ProceedingJoinPoint joinPoint, Runnable command) {
        try {
            Executor executor = (Executor) joinPoint.getTarget();
            // Two concurrent first calls may each build a wrapper; the later put is the one kept.
            Executor ttlExecutor = TTL_EXECUTOR_CACHE_MAP.get(executor);
            if (ttlExecutor == null) {
                // TtlExecutors.getTtlExecutor returns a wrapper that passes each task's captured
                // TransmittableThreadLocal values to the thread that runs it.
                ttlExecutor = TtlExecutors.getTtlExecutor(executor);
                TTL_EXECUTOR_CACHE_MAP.put(executor, ttlExecutor);
            }
            ttlExecutor.execute(helper.generateRunnable(command));
            // execute is void, so null is what the advised call returns.
            return null;
        } catch (RuntimeException | Error e) {
            // The executor's own unchecked exceptions, such as a rejected task, reach the caller as
            // they are.
            throw e;
        } catch (Throwable throwable) {
            // Any other failure from wrapping or executing reaches the caller inside BaseException.
            throw new BaseException("Executor agent exception", throwable);
        }
    }

    private final ExecutorLog helper;

    public ExecutorLogAspect(ExecutorLog helper) {
        this.helper = helper;
    }

}
