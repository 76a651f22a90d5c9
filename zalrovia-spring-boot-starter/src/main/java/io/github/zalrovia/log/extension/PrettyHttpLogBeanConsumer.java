/*
 * Adds endpoint, ip and httpMethod lines to the basic section of the pretty output, right after
 * the base lines. Each line appears only when its key is in printFields.
 */
package io.github.zalrovia.log.extension;

import java.util.function.Function;

/**
 * <p>
 * http版pretty格式化输出
 * </p>
 */
public class PrettyHttpLogBeanConsumer extends PrettyLogBeanConsumer<HttpLogBean> {

    private static final String[] CONSTANT_KEYWORD = new String[]{
            "endpoint",
            "ip",
            "httpMethod",
    };


    /**
     * The default set adds the three HTTP keys to the base defaults. It still leaves out traceId,
     * spanId and parentId.
     */
    public PrettyHttpLogBeanConsumer() {
        this("name", "class", "method", "cost", "paramArgs", "returnArg", "exception",
                "endpoint", "ip", "httpMethod");
    }

    /**
     * Supplied names replace the defaults entirely, so the HTTP keys must be listed for their
     * lines to appear.
     */
    public PrettyHttpLogBeanConsumer(String... printFields) {
        super(printFields);
    }

    public PrettyHttpLogBeanConsumer(Function<Object, String> paramParserFunction) {
        this(paramParserFunction, "name", "class", "method", "cost", "paramArgs", "returnArg", "exception",
                "endpoint", "ip", "httpMethod");
    }

    public PrettyHttpLogBeanConsumer(Function<Object, String> paramParserFunction, String... printFields) {
        super(paramParserFunction, printFields);
    }

    @Override
    protected void handleBasicInfo(StringBuilder sb, HttpLogBean logBean) {
        super.handleBasicInfo(sb, logBean);
        addLineInfo(sb, CONSTANT_KEYWORD[0], CONSTANT_KEYWORD[0], logBean.getEndpoint());
        addLineInfo(sb, CONSTANT_KEYWORD[1], CONSTANT_KEYWORD[1], logBean.getIp());
        addLineInfo(sb, CONSTANT_KEYWORD[2], CONSTANT_KEYWORD[2], logBean.getHttpMethod());
    }
}
