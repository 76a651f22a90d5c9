/*
 * Concrete trace filter that inherits all its behaviour from BasicTraceFilter and is declared for
 * every URL.
 */
package io.github.zalrovia.filter;

import io.github.zalrovia.TraceGenerator;

import javax.servlet.annotation.WebFilter;

@WebFilter(filterName = "traceIdFilter", urlPatterns = "/*")
public class DefaultTraceFilter extends BasicTraceFilter {

    public DefaultTraceFilter(TraceGenerator traceGenerator) {
        super(traceGenerator);
    }
}
