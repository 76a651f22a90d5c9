/*
 * Builds the context object that LogAspect hands to its LogHandler.
 */
package io.github.zalrovia.log;

import org.aspectj.lang.JoinPoint;

/**
 * 日志处理器上下文工厂
 *
 */
public interface LogHandlerContextFactory<T> {

    T newContext(JoinPoint joinPoint, long cost, Object result, Throwable err);
}
