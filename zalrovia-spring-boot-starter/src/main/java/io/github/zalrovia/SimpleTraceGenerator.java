/*
 * Makes a span id from a random UUID with its hyphens removed (32 hex characters) and returns the
 * given span id unchanged as the trace id.
 */
package io.github.zalrovia;

import java.util.UUID;

/**
 * <h1>简单TraceGenerator</h1>
 **/
public class SimpleTraceGenerator implements TraceGenerator {

    @Override
    public String generateTraceId(String spanId) {
        return spanId;
    }

    @Override
    public String generateSpanId() {
        return UUID.randomUUID().toString().replace("-","");
    }
}
