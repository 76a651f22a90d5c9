/*
 * Around advice for @Log methods: times the call and catches what it throws. The factory builds a
 * context from the join point, elapsed milliseconds, result and error. The handler receives it
 * before the result is returned or the error rethrown.
 */
package io.github.zalrovia.log;

import io.github.zalrovia.CommonResponseEnum;
import io.github.zalrovia.exception.BaseException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * 日志切面
 */
@Aspect
public class LogAspect<T> {
    private final LogHandler<T> logHandler;
    private final LogHandlerContextFactory<T> logHandlerContextFactory;

    public LogAspect(LogHandler<T> logHandler, LogHandlerContextFactory<T> logHandlerContextFactory) {
        this.logHandler = logHandler;
        this.logHandlerContextFactory = logHandlerContextFactory;
    }

    @Pointcut("@annotation(io.github.zalrovia.log.Log)")
    public void point() {
    }

    @Around("point()")
    public Object around(ProceedingJoinPoint joinPoint) {
        // Holds the start timestamp; reassigned below to the elapsed milliseconds.
        long cost = System.currentTimeMillis();
        Object result = null;
        Throwable err = null;
        try {
            result = joinPoint.proceed();
        } catch (Throwable throwable) {
            err = throwable;
        }
        cost = System.currentTimeMillis() - cost;
        // Runs before any rethrow, so failed calls are logged too; if the handler throws, that
        // exception replaces the method's outcome.
        logHandler.handle(logHandlerContextFactory.newContext(joinPoint, cost, result, err));
        if (err != null) {
            // A BaseException reaches callers as it is, with its own code; any other failure
            // is wrapped as SERVER_ERROR with the original as cause.
            throw err instanceof BaseException ? (BaseException) err
                    : new BaseException(CommonResponseEnum.SERVER_ERROR, err);
        }
        return result;
    }
}
