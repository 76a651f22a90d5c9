package io.github.zalrovia.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 日志上下文
 * <p>用于在对应类上,对整个类中的日志相关配置</p>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogContext {

    /**
     * 日志增强名
     * @return
     */
    String enhancement() default "";

    /**
     * 日志消费者名
     * @return
     */
    String[] consumers() default {};


    /**
     * 是否异步执行
     * @return
     */
    boolean async() default false;

    /**
     * 异步线程池Bean名字
     * @return
     */
    String asyncExecutorName() default "";
}
