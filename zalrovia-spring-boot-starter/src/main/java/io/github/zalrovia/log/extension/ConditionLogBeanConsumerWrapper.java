/*
 * Forwards a log bean to a wrapped consumer only when the SpEL expression in the logged method's
 * LogCondition evaluates to true. A method without the annotation is always forwarded. Each
 * method's expression is parsed once and kept in a static map keyed by the method id. Its
 * parameter names are read from the class file's local variable table. The evaluation context
 * binds each parameter by its name, along with _cost, _ret, _log, _err and _errMsg.
 */
package io.github.zalrovia.log.extension;

import io.github.zalrovia.log.LogBean;
import io.github.zalrovia.log.LogBeanConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * <p>
 * 基于{@link LogCondition}注解的扩展
 * </p>
 */
public class ConditionLogBeanConsumerWrapper<T extends LogBean> extends AbstractAnnotationLogBeanConsumerWrapper<T, LogCondition> {

    /**
     * spel语法解析器
     */
    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    /**
     * spel表达式缓存Map
     */
    private static final Map<String, Expression> METHOD_EXPRESSION_CACHE_MAP = new ConcurrentHashMap<>();

    /**
     * 方法参数名字缓存Map
     */
    private static final Map<String, String[]> METHOD_PARAMETER_NAMES_CACHE_MAP = new ConcurrentHashMap<>();

    /**
     * 被包装的LogBeanConsumer
     */
    private final LogBeanConsumer<T> delegate;

    /**
     * 构造方法
     *
     * @param logBeanConsumer logBeanConsumer
     */
    public ConditionLogBeanConsumerWrapper(LogBeanConsumer<T> logBeanConsumer) {
        // The delegate is the consumer that does the real output. This wrapper only decides
        // whether to call it.
        this.delegate = logBeanConsumer;
    }

    /**
     * 表达式解析
     *
     * @param methodId  methodId
     * @param logBean   logBean
     * @param condition condition
     */
    private void doExpress(String methodId, T logBean, LogCondition condition) {
        // A race on the first calls can parse the same text twice. The later put simply replaces
        // the earlier one with an equal expression.
        Expression expression = METHOD_EXPRESSION_CACHE_MAP.get(methodId);
        if (expression == null) {
            expression = PARSER.parseExpression(condition.value());
            METHOD_EXPRESSION_CACHE_MAP.put(methodId, expression);
        }
        String[] parameterNames = METHOD_PARAMETER_NAMES_CACHE_MAP.get(methodId);
        if (parameterNames == null) {
            // This discoverer reads names from debug information in the compiled class. It returns
            // null when that information is not available.
            LocalVariableTableParameterNameDiscoverer discoverer = new LocalVariableTableParameterNameDiscoverer();
            parameterNames = discoverer.getParameterNames(logBean.getMethod());
            if (parameterNames == null) {
                // If no names are found, no parameter variables are bound. Expressions can still
                // use the underscore variables.
                parameterNames = new String[0];
                METHOD_PARAMETER_NAMES_CACHE_MAP.put(methodId, parameterNames);
            }
        }
        EvaluationContext ctx = genEvaluationContext(parameterNames, logBean);
        // A false or null result suppresses the log. For example, "#_cost > 100" lets a bean
        // through only when its cost exceeds 100.
        if (Boolean.TRUE.equals(expression.getValue(ctx, Boolean.class))) {
            delegate.accept(logBean);
        }
    }

    /**
     * 生成上下文
     *
     * @param parameterNames parameterNames
     * @param logBean        logBean
     * @return 上下文
     */
    protected EvaluationContext genEvaluationContext(String[] parameterNames, T logBean) {
        StandardEvaluationContext context = new StandardEvaluationContext();
        for (int i = 0; i < parameterNames.length; i++) {
            // Names and arguments are matched by position. The argument list must be at least as
            // long as the name array.
            context.setVariable(parameterNames[i], logBean.getParameterArgs().get(i));
        }
        context.setVariable("_cost", logBean.getCost());
        context.setVariable("_ret", logBean.getReturnArg());
        context.setVariable("_log", logBean);
        // _err and _errMsg are always bound, and are null when there is no error. So "#_err ==
        // null" selects the calls that succeeded.
        if (logBean.getErr() != null) {
            context.setVariable("_err", logBean.getErr());
            context.setVariable("_errMsg", logBean.getErr().getMessage());
        } else {
            context.setVariable("_err", null);
            context.setVariable("_errMsg", null);
        }
        return context;
    }

    /**
     * With no LogCondition on the method, every bean is passed on unchanged.
     */
    @Override
    protected void doNotExistsAnnotation(String methodId, T logBean) {
        delegate.accept(logBean);
    }

    /**
     * This path is reached only for methods whose status is cached as EXISTS.
     */
    @Override
    protected void doExistsAnnotation(String methodId, T logBean, LogCondition annotation) {
        doExpress(methodId, logBean, annotation);
    }
}
