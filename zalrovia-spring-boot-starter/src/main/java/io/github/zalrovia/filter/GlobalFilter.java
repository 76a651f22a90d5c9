/*
 * Servlet filter that gives each request its own TtlMapUtils map and stores Spring's current
 * request attributes in it for the length of the chain. Subclasses can override the before and
 * after hooks.
 */
package io.github.zalrovia.filter;

import io.github.zalrovia.util.TtlMapUtils;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.annotation.Order;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

@WebFilter(filterName = "spGlobalFilter", urlPatterns = "/*")
@Order(0)
public class GlobalFilter extends OncePerRequestFilter {

    public static final String REQUEST_ATTRIBUTES = "REQUEST_ATTRIBUTES";

    @Override
    public void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // Set up before handleBefore and torn down after handleAfter, so overridden hooks always
        // run with the map present; both run even when the chain throws.
        TtlMapUtils.init();
        this.handleBefore();
        try {
            filterChain.doFilter(request, response);
        } finally {
            this.handleAfter();
            TtlMapUtils.destroy();
        }

    }

    protected void handleBefore(){
        // Reads the attributes bound to the current thread, which is null if none are bound.
        TtlMapUtils.put(REQUEST_ATTRIBUTES, RequestContextHolder.getRequestAttributes());
    }

    protected void handleAfter(){
        TtlMapUtils.remove(REQUEST_ATTRIBUTES);
    }

}
