/*
 * Writes trace_id, span_id and parent_id fields into each Logback event's JSON, taking the values
 * from TtlMapUtils under the keys traceId, spanId and parentId rather than from the event itself.
 */
package io.github.zalrovia.log.logback.loggingevent;

import ch.qos.logback.classic.spi.ILoggingEvent;

import com.fasterxml.jackson.core.JsonGenerator;

import io.github.zalrovia.log.logback.fieldnames.TraceFieldNames;
import io.github.zalrovia.util.TtlMapUtils;

import java.io.IOException;

import net.logstash.logback.composite.AbstractFieldJsonProvider;
import net.logstash.logback.composite.FieldNamesAware;

/**
 * trace 的 json 提供者
 * @deprecated 已过期
 */
@Deprecated
public class TraceJsonProvider extends AbstractFieldJsonProvider<ILoggingEvent> implements FieldNamesAware<TraceFieldNames> {

    @Override
    public void setFieldNames(TraceFieldNames fieldNames) {
        // Only the traceId name from TraceFieldNames is kept, as this provider's single field
        // name; writeTo still writes its three keys under literal names.
        super.setFieldName(fieldNames.getTraceId());
    }

    @Override
    public void writeTo(JsonGenerator generator, ILoggingEvent iLoggingEvent) throws IOException {
        // 输出 traceId
        generator.writeObjectField("trace_id", TtlMapUtils.get("traceId"));
        // 输出 spanId
        generator.writeObjectField("span_id", TtlMapUtils.get("spanId"));
        // 输出 parentId
        generator.writeObjectField("parent_id", TtlMapUtils.get("parentId"));
    }

}
