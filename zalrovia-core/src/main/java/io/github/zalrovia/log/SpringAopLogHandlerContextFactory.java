/*
 * Wraps the aspect's call data in a SpringAopLogHandlerContext.
 */
package io.github.zalrovia.log;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * SpringAop日志处理器上下文工厂
 *
 */
public class SpringAopLogHandlerContextFactory implements LogHandlerContextFactory<SpringAopLogHandlerContext> {

    @Override
    public SpringAopLogHandlerContext newContext(JoinPoint joinPoint, long cost, Object result, Throwable err) {
        // Non-proceeding join points fail this cast with ClassCastException; the constructor takes
        // result before cost.
        return new SpringAopLogHandlerContext(((ProceedingJoinPoint) joinPoint), result, cost, err);
    }
}
