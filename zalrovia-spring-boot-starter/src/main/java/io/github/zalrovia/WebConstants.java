package io.github.zalrovia;

/**
 * <h1>web变量命名规则</h1>
 **/
public interface WebConstants {
    /**
     * 链接ID,驼峰命名
     */
    String TRACE_ID = "traceId";
    /**
     * 链接ID，下划线命名，用在 http请求头、日志、mdc目录
     */
    String TRACE_ID_KEY = "trace_id";
    /**
     * span调用ID，驼峰命名
     */
    String SPAN_ID = "spanId";
    /**
     * span调用ID，下划线命名，用在 http请求头、日志、mdc目录
     */
    String SPAN_ID_KEY = "span_id";
    /**
     * span 父id，驼峰命名
     */
    String PARENT_ID = "parentId";
    /**
     * span 父id，下划线命名, 用在 http请求头、日志、mdc目录
     */
    String PARENT_ID_KEY = "parent_id";
}
