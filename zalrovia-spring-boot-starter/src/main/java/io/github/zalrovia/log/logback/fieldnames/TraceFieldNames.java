package io.github.zalrovia.log.logback.fieldnames;

import lombok.Getter;
import lombok.Setter;
import net.logstash.logback.fieldnames.LogstashCommonFieldNames;

/**
 * trace 的字段名
 * @deprecated 已过期
 */
@Deprecated
@Getter
@Setter
public class TraceFieldNames extends LogstashCommonFieldNames {

    /**
     * traceId 字段名
     */
    private String traceId = "trace_id";
}
