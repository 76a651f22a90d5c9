/*
 * Renders a LogBean as a multi-line text block. It logs at info level, or at error level with the
 * throwable when the bean has an error. pretty runs overridable steps in a fixed order: create the
 * builder, then the basic fields, parameters, return value and exception. A set of enabled keys,
 * printFields, decides which parts appear. A conversion function turns argument and return values
 * into text.
 */
package io.github.zalrovia.log.extension;

import io.github.zalrovia.log.LogBean;
import io.github.zalrovia.log.LogBeanConsumer;
import io.github.zalrovia.log.util.Loggers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * <p>
 * 美化的日志输出
 * </p>
 */
public class PrettyLogBeanConsumer<T extends LogBean> implements LogBeanConsumer<T> {

    protected static final String LINE = "\n";
    protected static final String SPACE = " ";
    protected static final String SEP = ":";

    protected static final String INDENT = "  ";

    protected static final String POINTER = "->";

    /**
     * Other methods refer to entries by index, so reordering this array changes which label goes
     * with each value.
     */
    private static final String[] CONSTANT_KEYWORD = new String[]{
            "name",
            "class",
            "method",
            "cost",
            "paramArgs",
            "returnArg",
            "exception",
            "traceId",
            "spanId",
            "parentId",
    };

    /**
     * Stored as a set, so duplicates collapse and the order given to the constructor does not
     * matter. The output order is fixed by the handle methods.
     */
    protected final Set<String> printFields;

    private final Function<Object, String> paramParserFunction;

    /**
     * The default keys leave out traceId, spanId and parentId, so those lines are skipped unless
     * asked for.
     */
    public PrettyLogBeanConsumer() {
        // The default conversion prints "null" for a null value and toString() otherwise.
        this(o -> o == null ? "null" : o.toString(), "name", "class", "method", "cost", "paramArgs", "returnArg", "exception");
    }

    public PrettyLogBeanConsumer(String... printFields) {
        this(o -> o == null ? "null" : o.toString(), printFields);
    }

    public PrettyLogBeanConsumer(Function<Object, String> paramParserFunction) {
        this(paramParserFunction, "name", "class", "method", "cost", "paramArgs", "returnArg", "exception");
    }

    public PrettyLogBeanConsumer(Function<Object, String> paramParserFunction, String... printFields) {
        this.paramParserFunction = paramParserFunction;
        // Keys that no step checks are simply never matched.
        this.printFields = new HashSet<>(Arrays.asList(printFields));
    }

    @Override
    public void accept(T logBean) {
        String msg = pretty(logBean);
        // The error alone picks the log level. Its message also appears in the text only when
        // "exception" is enabled.
        if (logBean.getErr() == null) {
            Loggers.GLOBAL_LOGGER.info(msg);
        } else {
            Loggers.GLOBAL_LOGGER.error(msg, logBean.getErr());
        }
    }

    protected StringBuilder initStringBuilder(T logBean) {
        // Starting with a newline puts the block on its own line.
        return new StringBuilder(LINE);
    }

    protected void handleBasicInfo(StringBuilder sb, T logBean) {
        // 日志名
        addLineInfo(sb, CONSTANT_KEYWORD[0], CONSTANT_KEYWORD[0], logBean.getName());
        // traceId
        addLineInfo(sb, CONSTANT_KEYWORD[7], CONSTANT_KEYWORD[7], logBean.getTraceId());
        // spanId
        addLineInfo(sb, CONSTANT_KEYWORD[8], CONSTANT_KEYWORD[8], logBean.getSpanId());
        // parentId
        addLineInfo(sb, CONSTANT_KEYWORD[9], CONSTANT_KEYWORD[9], logBean.getParentId());
        // className
        addLineInfo(sb, CONSTANT_KEYWORD[1], CONSTANT_KEYWORD[1], logBean.getClassName());
        // methodName
        addLineInfo(sb, CONSTANT_KEYWORD[2], CONSTANT_KEYWORD[2], logBean.getMethodName());
        // cost耗时
        addLineInfo(sb, CONSTANT_KEYWORD[3], CONSTANT_KEYWORD[3], logBean.getCost());
    }

    protected void handleParametersInfo(StringBuilder sb, T logBean) {
        // Using the shorter length keeps the loop within both lists. For example, 3 names and 2
        // arguments print 2 lines. Both lists must be non-null.
        int len = Math.min(logBean.getParameterArgs().size(), logBean.getParameterNames().size());
        if (printFields.contains(CONSTANT_KEYWORD[4])) {
            // The header is printed even when there are no parameters to show.
            sb.append(CONSTANT_KEYWORD[4]).append(SEP).append(LINE);
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    sb.append(INDENT)
                            // 参数名字
                            .append(logBean.getParameterNames().get(i));
                    // 参数类型
                    if (logBean.getParameterArgs().get(i) != null) {
                        // The type is shown only for non-null arguments. A Long argument id of 42
                        // gives "  id:java.lang.Long -> 42", while a null one gives "  id ->
                        // null".
                        sb.append(SEP)
                                .append(logBean.getParameterArgs().get(i).getClass().getName());
                    }
                    // 参数值
                    sb.append(SPACE)
                            .append(POINTER)
                            .append(SPACE)
                            .append(paramParserFunction.apply(logBean.getParameterArgs().get(i)))
                            .append(LINE);
                }
            }
        }
    }

    protected void handleReturnInfo(StringBuilder sb, T logBean) {
        // When enabled, the header is always printed. The indented line follows only for a
        // non-null return value.
        if (printFields.contains(CONSTANT_KEYWORD[5])) {
            sb.append(CONSTANT_KEYWORD[5])
                    .append(SEP)
                    .append(LINE);
            if (logBean.getReturnArg() != null) {
                sb.append(INDENT)
                        // 返回值类型
                        .append(logBean.getReturnArg().getClass().getName());
                // 返回值具体内容
                sb.append(SPACE)
                        .append(POINTER)
                        .append(SPACE)
                        .append(paramParserFunction.apply(logBean.getReturnArg()))
                        .append(LINE);
            }
        }
    }

    protected void handleExceptionInfo(StringBuilder sb, T logBean) {
        // Only the message goes into the text. The stack trace comes from the error call in
        // accept.
        if (logBean.getErr() != null) {
            // 异常信息
            addLineInfo(sb, CONSTANT_KEYWORD[6], CONSTANT_KEYWORD[6], logBean.getErr().getMessage());
        }
    }

    /**
     * 只有printFields包含keyword时才输出
     *
     * @param sb      sb
     * @param keyword keyword，也是当前值value所属key(只在排除是否输出)
     * @param tab     排版用的，只是name的当前key
     * @param value   当前值(会调用toString)
     */
    protected void addLineInfo(StringBuilder sb, String keyword, String tab, Object value) {
        // StringBuilder.append(Object) writes "null" for a null value. A cost of 15 gives "cost:
        // 15".
        if (printFields.contains(keyword)) {
            sb.append(tab)
                    .append(SEP)
                    .append(SPACE)
                    .append(value)
                    .append(LINE);
        }
    }

    protected String pretty(T logBean) {
        // The order of these steps fixes the order of sections in the output. Subclasses change
        // content by overriding individual steps.
        StringBuilder sb = initStringBuilder(logBean);
        handleBasicInfo(sb, logBean);
        handleParametersInfo(sb, logBean);
        handleReturnInfo(sb, logBean);
        handleExceptionInfo(sb, logBean);
        return sb.toString();
    }


}
