package io.github.zalrovia;

/**
 * <h1>trace生产者</h1>
 **/
public interface TraceGenerator {

    /**
     * 生成traceId，允许根据spanId返回自定义结果
     * @return traceId
     */
    String generateTraceId(String spanId);

    /**
     * 生产spanId
     * @return spanId
     */
    String generateSpanId();
}
