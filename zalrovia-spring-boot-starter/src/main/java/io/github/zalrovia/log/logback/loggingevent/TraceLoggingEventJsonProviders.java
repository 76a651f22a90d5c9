/*
 * Standard Logstash event provider collection with an extra addTraceId method, which registers a
 * TraceJsonProvider through the inherited addProvider.
 */
package io.github.zalrovia.log.logback.loggingevent;

import net.logstash.logback.composite.loggingevent.LoggingEventJsonProviders;

/**
 * 自定义日志json的提供者
 * @deprecated 已过期
 */
@Deprecated
public class TraceLoggingEventJsonProviders extends LoggingEventJsonProviders {

    public TraceLoggingEventJsonProviders() {
        super();
    }

    public void addTraceId(TraceJsonProvider provider){
        addProvider(provider);
    }

}
