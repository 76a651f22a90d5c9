package io.github.zalrovia.log;

import java.util.function.Consumer;

/**
 * 日志Bean消费器
 *
 */
public interface LogBeanConsumer<T> extends Consumer<T> {
}
