/*
 * Replaces the basic section with fixed lines labelled in Chinese, covering name, trace ids,
 * class, method and cost, all written unconditionally. The parameter, return and exception
 * sections come from the parent and follow its default printFields.
 */
package io.github.zalrovia.log.extension;

import io.github.zalrovia.log.LogBean;

import java.util.function.Function;

/**
 * <p>
 * 适用于(traceMsg)trace-starter的格式化输出
 * </p>
 */
@Deprecated
public class PrettyTraceMsgLogBeanConsumer<T extends LogBean> extends PrettyLogBeanConsumer<T> {


    /**
     * The implicit super call selects the parent's default keys and its null-safe toString
     * converter.
     */
    public PrettyTraceMsgLogBeanConsumer() {
    }

    /**
     * The default keys still apply; only the value converter is replaced.
     */
    public PrettyTraceMsgLogBeanConsumer(Function<Object, String> paramParserFunction) {
        super(paramParserFunction);
    }


    /**
     * Basic lines are appended directly without addLineInfo, so printFields cannot hide them. A
     * null value prints as "null".
     */
    @Override
    protected void handleBasicInfo(StringBuilder sb, T logBean) {
        // 日志名
        sb.append("日志名称").append(SEP).append(logBean.getName()).append(LINE)
                // traceId
                .append("追踪ID").append(SEP).append(logBean.getTraceId()).append(LINE)
                // spanId
                .append("请求ID").append(SEP).append(logBean.getSpanId()).append(LINE)
                // parentId
                .append("调用者ID").append(SEP).append(logBean.getParentId()).append(LINE)
                // className
                .append("处理类").append(SEP).append(logBean.getClassName()).append(LINE)
                // methodName
                .append("处理方法").append(SEP).append(logBean.getMethodName()).append(LINE)
                // cost耗时
                .append("耗时").append(SEP).append(logBean.getCost()).append(LINE);
    }
}
