package io.github.zalrovia.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 方法内执行时间记录注解，可配合{@link EnableLogStopWatch}使用
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface LogStopWatch {

    /**
     * 任务名称,默认{@link #taskName()}
     * <p>若{@link #value()}和{@link #taskName()}都不存在, 则使用 类名.方法名
     */
    @AliasFor("taskName")
    String value() default "";

    /**
     * 任务名称,默认{@link #value()}
     * <p>若{@link #value()}和{@link #taskName()}都不存在, 则使用 类名.方法名
     */
    @AliasFor("value")
    String taskName() default "";

    /**
     * 是否记录执行时间
     * @return true if this stop watch is enable, otherwise false
     */
    boolean enabled() default true;

    /**
     * 随机片段名称作为任务后缀,
     * <p>
     * 这样每次的任务名称不一样
     * @return true or false
     */
    boolean useRandomClips() default false;


    /**
     * 采集执行时间的spel条件，
     * <p>
     * 由于可能设计并发，整个累加的时间可能超出方法总的执行时间
     * <p>
     * 支持方法参数计算
     */
    String condition() default "";



}
