/*
 * Builds a new HttpLogBean by copying the trace, method, argument, result, cost and error fields
 * from the source bean. It then adds the client address, HTTP method and request URI from the
 * servlet request attributes stored in TtlMapUtils under "REQUEST_ATTRIBUTES". The source bean is
 * not modified.
 */
package io.github.zalrovia.log.extension;

import io.github.zalrovia.log.LogBean;
import io.github.zalrovia.log.LogBeanEnhancement;
import io.github.zalrovia.util.TtlMapUtils;

import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * <p>
 * 基于http调用的日志bean信息增强
 * </p>
 */
public class HttpLogBeanEnhancement implements LogBeanEnhancement<HttpLogBean> {


    /**
     * 增强LogBean
     *
     * @param logBean logBean
     * @return logBean
     **/
    @Override
    public HttpLogBean enhance(LogBean logBean) {
        HttpLogBean httpLogBean = new HttpLogBean();
        httpLogBean.setTraceId(logBean.getTraceId());
        httpLogBean.setSpanId(logBean.getSpanId());
        httpLogBean.setParentId(logBean.getParentId());

        httpLogBean.setName(logBean.getName());
        httpLogBean.setClassName(logBean.getClassName());
        httpLogBean.setMethodName(logBean.getMethodName());
        httpLogBean.setMethod(logBean.getMethod());

        httpLogBean.setParameterNames(logBean.getParameterNames());
        httpLogBean.setParameterArgs(logBean.getParameterArgs());
        httpLogBean.setReturnArg(logBean.getReturnArg());
        httpLogBean.setCost(logBean.getCost());

        httpLogBean.setErr(logBean.getErr());

        // The cast assumes that whatever is stored under this key is a ServletRequestAttributes.
        ServletRequestAttributes attributes = (ServletRequestAttributes) TtlMapUtils.get("REQUEST_ATTRIBUTES");
        // When nothing is stored, as for a call outside a web request, the ip, HTTP method and
        // endpoint setters are never called.
        if (attributes != null) {
            httpLogBean.setIp(attributes.getRequest().getRemoteAddr());
            httpLogBean.setHttpMethod(attributes.getRequest().getMethod());
            httpLogBean.setEndpoint(attributes.getRequest().getRequestURI());
        }

        return httpLogBean;
    }
}
