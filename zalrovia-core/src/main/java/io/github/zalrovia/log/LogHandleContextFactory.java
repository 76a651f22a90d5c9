/*
 * Declares a generic factory that builds a context of type T from an AspectJ join point, a start
 * time, a result and a throwable.
 */
package io.github.zalrovia.log;

import org.aspectj.lang.JoinPoint;

public interface LogHandleContextFactory<T> {

    T newContext(JoinPoint joinPoint, long startTime, Object result, Throwable throwable);


}
