/*
 * Logstash composite JSON formatter for Logback events whose provider collection is a
 * TraceLoggingEventJsonProviders, so trace providers can be registered on it.
 */
package io.github.zalrovia.log.logback.loggingevent;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.spi.ContextAware;

import net.logstash.logback.composite.AbstractCompositeJsonFormatter;

/**
 * 自定义的日志 json格式化工具，意在定制所需要的自定义输出
 * @deprecated 已过期
 */
@Deprecated
public class TraceLoggingEventCompositeJsonFormatter extends AbstractCompositeJsonFormatter<ILoggingEvent> {

    public TraceLoggingEventCompositeJsonFormatter(ContextAware declaredOrigin) {
        super(declaredOrigin);
        setProviders(new TraceLoggingEventJsonProviders());
    }

}
