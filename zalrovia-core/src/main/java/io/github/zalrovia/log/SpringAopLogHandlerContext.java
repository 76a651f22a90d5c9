package io.github.zalrovia.log;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * SpringAop日志处理器上下文
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SpringAopLogHandlerContext {

    /**
     * 连接点
     */
    private ProceedingJoinPoint proceedingJoinPoint;

    /**
     * 方法结果值
     */
    private Object result;

    /**
     * 方法执行耗时(毫秒)
     */
    private long cost;

    /**
     * 方法异常对象
     */
    private Throwable err;
}
