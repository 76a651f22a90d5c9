package io.github.zalrovia.filter;

import io.github.zalrovia.TraceGenerator;
import io.github.zalrovia.log.LogStopWatchAspect;
import io.github.zalrovia.log.util.LogStopWatchUtils;
import io.github.zalrovia.util.TtlMapUtils;

import java.io.IOException;
import java.util.function.Supplier;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * <p><b>链路ID过滤器</b></p>
 * <p>
 * 当请求头没有含有traceIdkey时，生成并添加；
 * 将traceID存入MDC供日志打印使用;
 * 接口调用完，自动从TtlMap中删除traceID
 * </p>
 */
public abstract class BasicTraceFilter extends OncePerRequestFilter {

    /**
     * Source for span and trace ids when neither the request nor MDC supplies them.
     */
    private final TraceGenerator traceGenerator;

    public BasicTraceFilter(TraceGenerator traceGenerator) {
        this.traceGenerator = traceGenerator;
    }

    /**
     * <b>链路ID过滤器</b>
     *
     * @param request 请求参数
     * @param response 响应体
     * @param filterChain 过滤器链
     * @throws ServletException Servlet异常
     * @throws IOException IO异常
     */
    @Override
    public void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                 FilterChain filterChain) throws ServletException, IOException {

        // 获取SpanId
        String spanId = this.getSpanId(
                request, traceGenerator::generateSpanId);
        // 获取traceId
        String traceId = this.getTraceId(request,
                () -> traceGenerator.generateTraceId(spanId));
        // 获取ParentId
        this.getParentId(request);
        // 获取StopWatch
        LogStopWatchUtils.getStopWatch();
        // 获取Counter
        LogStopWatchAspect.getCounter();


        // Only the trace id goes into the TtlMap; span and parent ids are kept only in MDC.
        TtlMapUtils.put("traceId", traceId);

        // The cleanup below runs after the rest of the chain returns or throws and clears the
        // per-thread values set above.
        try {
            filterChain.doFilter(request, response);
        } finally {
            // 请求结束后删除ThreadLocal中的值
            TtlMapUtils.remove("traceId");
            // 删除StopWatchAspect.Counter缓存
            LogStopWatchAspect.clearCounter();
            // 删除StopWatch缓存
            LogStopWatchUtils.cancelStopWatch();
            // 删除MDC中的值, after the caches above that are keyed by trace_id
            MDC.remove("trace_id");
            MDC.remove("span_id");
            MDC.remove("parent_id");
        }
    }

    /**
     * <b>获取traceId</b>
     *
     * @param request 请求参数
     * @param defaultSupplier 默认值
     * @return String
     */
    private String getTraceId(HttpServletRequest request, Supplier<String> defaultSupplier){
        // 取用户传来的traceId
        String traceId = request.getHeader("traceId");
        // Precedence is request header, then MDC, then a generated id. The spanId passed to the
        // supplier is why the span id is resolved first.
        if (traceId == null){
            // 如果traceID为空则取MDC中的traceID
            traceId = MDC.get("traceId");
            if (traceId == null){
                // 如果MDC中的traceId为空则生成一个
                traceId = defaultSupplier.get();
            }
        }
        // 存入MDC，供日志使用
        MDC.put("trace_id", traceId);
        return traceId;
    }

    /**
     * <b>获取spanId</b>
     *
     * @param request 请求参数
     * @param defaultSupplier 默认值
     * @return String
     */
    private String getSpanId(HttpServletRequest request, Supplier<String> defaultSupplier){
        // 取用户传来的spanId
        String spanId = request.getHeader("spanId");
        // Uses the same order as the trace id: header, then MDC, then generated.
        if (spanId == null){
            // 如果spanId为空则取MDC中的spanId
            spanId = MDC.get("spanId");
            if (spanId == null){
                // 如果MDC中的spanId为空则生成一个
                spanId = defaultSupplier.get();
            }
        }
        // 存入MDC，供日志使用
        MDC.put("span_id", spanId);
        return spanId;
    }

    /**
     * <b>获取parentId</b>
     *
     * @param request 请求参数
     * @return String
     */
    private String getParentId(HttpServletRequest request){
        // 取MDC中的parentId
        String parentId = MDC.get("parentId");
        // Unlike the ids above, MDC is checked before the header, and no value is generated. The
        // id stays null when neither source has one.
        if (parentId == null){
            // 如果MDC中的parentId为空则取请求头中的parentId
            parentId = request.getHeader("parentId");
        }
        // 存入MDC，供日志使用
        MDC.put("parent_id", parentId);
        return parentId;
    }

}
