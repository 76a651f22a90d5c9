/*
 * Replaces the basic section with fixed lines labelled in Chinese. These include the HTTP
 * endpoint, client IP and HTTP method, and they are written whatever printFields holds. The
 * parameter, return and exception sections are inherited and still filtered.
 */
package io.github.zalrovia.log.extension;

import java.util.function.Function;

/**
 * <p>
 * 适用于(traceMsg)trace-starter的格式化输出
 * </p>
 */
@Deprecated
public class PrettyTraceMsgHttpLogBeanConsumer extends PrettyTraceMsgLogBeanConsumer<HttpLogBean> {

    /**
     * The implicit super call applies the base default keys. Those keys affect only the parameter,
     * return and exception sections.
     */
    public PrettyTraceMsgHttpLogBeanConsumer() {
    }

    /**
     * Keeps the base default keys and uses only the supplied value converter.
     */
    public PrettyTraceMsgHttpLogBeanConsumer(Function<Object, String> paramParserFunction) {
        super(paramParserFunction);
    }

    /**
     * super is not called, so none of the basic lines are filtered. A label and value are joined
     * by a colon with no space, giving for example "耗时:15".
     */
    @Override
    protected void handleBasicInfo(StringBuilder sb, HttpLogBean logBean) {
        // 日志名
        sb.append("日志名称").append(SEP).append(logBean.getName()).append(LINE)
                // traceId
                .append("追踪ID").append(SEP).append(logBean.getTraceId()).append(LINE)
                // spanId
                .append("请求ID").append(SEP).append(logBean.getSpanId()).append(LINE)
                // parentId
                .append("调用者ID").append(SEP).append(logBean.getParentId()).append(LINE)
                // endpoint
                .append("接口地址").append(SEP).append(logBean.getEndpoint()).append(LINE)
                // ip
                .append("请求IP").append(SEP).append(logBean.getIp()).append(LINE)
                // httpMethod
                .append("Http请求方法").append(SEP).append(logBean.getHttpMethod()).append(LINE)
                // className
                .append("处理类").append(SEP).append(logBean.getClassName()).append(LINE)
                // methodName
                .append("处理方法").append(SEP).append(logBean.getMethodName()).append(LINE)
                // cost耗时
                .append("耗时").append(SEP).append(logBean.getCost()).append(LINE);
    }
}
