package io.github.zalrovia.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启方法执行时间记录
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(LogStopWatchSelector.class)
@Documented
public @interface EnableLogStopWatch {

    /**
     * 打印类型，默认PRETTY
     */
    LogStopWatchPrintEnum print() default LogStopWatchPrintEnum.PRETTY;

}
