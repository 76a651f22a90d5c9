package io.github.zalrovia.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 日志注解
 * <p>用于标识方法需要记录日志</p>
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Log {

    /**
     * 日志描述
     */
    String value() default "";

    /**
     * 日志增强名
     * @return
     */
    String enhancement() default "";
    /**
     * 日志消费器名集合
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
