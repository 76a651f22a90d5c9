/*
 * Times methods annotated with LogStopWatch and logs one report when the outermost timed call of a
 * trace ends. Each timed call raises a counter keyed by the MDC trace_id, records a named task in
 * the stop watch from LogStopWatchUtils, and lowers the counter on exit. When the counter reaches
 * zero, the report is printed in the format held by the static type field, and the stop watch and
 * counter are released. An optional SpEL condition over the method's arguments decides whether a
 * call is timed at all.
 */
package io.github.zalrovia.log;

import io.github.zalrovia.log.util.LogStopWatchUtils;
import io.github.zalrovia.util.StopWatch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.StringUtils;

/**
 * {@link LogStopWatch}方法执行时间上报切面
 *<br>
 *需要通过 {@link EnableLogStopWatch}开启该功能
 *
 */
@Aspect
public class LogStopWatchAspect {

    private static final Logger log = LoggerFactory.getLogger(LogStopWatchAspect.class);

    /**
     * 此map的目的是计数- 防止外层调用有 @LogStopWatch 的方法被触发打印
     * <br>
     * 举例，A方法无LogStopWatch注解, 方法内调用B、C方法都有LogStopWatch注解, 则期望打印出的方法执行时间报告为B、C方法上的执行时间
     * <p>
     * 直接调用B方法时则期望打印出B方法上的执行时间报告
     */
    private static final Map<String, AtomicInteger> COUNTER_MAP = new ConcurrentHashMap<>();
    /**
     * Identity marker meaning proceed has not yet returned; the method may itself return null, so
     * null cannot serve here.
     */
    private static final Object NULL_OBJECT = new Object();

    /**
     * 日志打印类型，由于定义在{@link EnableLogStopWatch}中,
     * <p>
     * 通过{@link LogStopWatchSelector}在初始化的时候对此变量进行赋值
     */
    public static LogStopWatchPrintEnum type = LogStopWatchPrintEnum.PRETTY;

    @Pointcut(value = "@annotation(io.github.zalrovia.log.LogStopWatch)")
    public void point() {
    }

    @Around(value = "point()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        // Read with plain reflection, so the AliasFor pairing between value and taskName is not
        // applied here, which is why both are checked below.
        LogStopWatch logStopWatch = methodSignature.getMethod().getAnnotation(LogStopWatch.class);
        if (!logStopWatch.enabled()) {
            return joinPoint.proceed();
        }
        // An empty condition means always time; a condition that is false or evaluates to null
        // runs the method untimed and leaves the counter untouched.
        if (!"".equals(logStopWatch.condition()) && !computeSpELCondition(joinPoint, logStopWatch.condition())) {
            return joinPoint.proceed();
        }
        // With no trace_id each call gets a fresh counter, so it reaches zero on this call's exit
        // and every call prints its own report.
        AtomicInteger counter = getCounter();
        counter.getAndIncrement();
        StopWatch watch = LogStopWatchUtils.getStopWatch();
        String taskName = logStopWatch.value();
        if("".equals(taskName) && "".equals(taskName = logStopWatch.taskName())) {
            // Example: an unnamed annotation on OrderService.pay yields OrderService.pay; the
            // simple name is taken from the target object, not from a proxy.
            taskName = joinPoint.getTarget().getClass().getSimpleName() +
                    "." + joinPoint.getSignature().getName();
        }
        if(logStopWatch.useRandomClips()) {
            // nextInt may be negative, giving names such as OrderService.pay--42; the random
            // suffix keeps repeated calls from sharing one task name.
            taskName +="-"+ ThreadLocalRandom.current().nextInt();
        }
        // Sentinel lets the catch tell whether proceed already returned, so it hands back that
        // result instead of running the method a second time; an exception of the method itself
        // is rethrown as it is.
        Object ret = NULL_OBJECT;
        boolean proceeding = false;
        try {
            watch.start(taskName);
            proceeding = true;
            ret = joinPoint.proceed();
            proceeding = false;
            watch.stop(taskName);
            return ret;
        }catch(IllegalStateException e) {
            if (proceeding) {
                throw e;
            }
            log.warn("StopWatch error", e);
            // 忽略事件报告的异常,防止影响正常逻辑
            return ret != NULL_OBJECT ? ret : joinPoint.proceed();
        }finally {
            if(counter.decrementAndGet() == 0) {    // 防止在同一线程内执行其他有记录耗时注解的函数（此方法的调用栈中还有其他的类型方法）
                switch (type) {
                    case PRETTY:
                        log.info("\n{}", watch.prettyPrint());
                        break;
                    case TO_STRING:
                        log.info("\n{}", watch);
                        break;
                    case SHORT_SUMMARY:
                        log.info("\n{}", watch.shortSummary());
                        break;
                }
                LogStopWatchUtils.cancelStopWatch();
                clearCounter();
            }
        }
    }

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();
    /**
     * Parsed expressions keyed by their source text; two threads that miss at once each parse and
     * store, and the later put wins.
     */
    private static final Map<String, Expression> EXPRESSION_MAP = new ConcurrentHashMap<>();
    /**
     * 计算SpEL的执行结果
     * @param joinPoint 切点
     * @param expression  spel表达式
     * @return r
     */
    @SuppressWarnings("DataFlowIssue")
    private boolean computeSpELCondition(ProceedingJoinPoint joinPoint, String expression) {
        // 构建上下文
        StandardEvaluationContext context = new StandardEvaluationContext();

        // 注册参数变量
        String[] parameterNames = ((MethodSignature) joinPoint.getSignature()).getParameterNames();
        Object[] args = joinPoint.getArgs();
        // Binding stops at the shorter array, so each argument is visible as #name, for example
        // #orderId, when parameter names are available.
        for (int i = 0; i < Math.min(parameterNames.length, args.length); i++) {
            context.setVariable(parameterNames[i], args[i]);
        }

        // 缓存表达式以提升性能
        Expression expr = EXPRESSION_MAP.get(expression);
        if (expr == null) {
            expr = PARSER.parseExpression(expression);
            EXPRESSION_MAP.put(expression, expr);
        }

        // 计算表达式
        return Boolean.TRUE.equals(expr.getValue(context, Boolean.class));
    }

    /**
     * Counts nested timed calls per trace_id; the same counter is shared by every thread carrying
     * that trace_id in MDC.
     */
    public static AtomicInteger getCounter() {
        String traceId = MDC.get("trace_id");
        if (!StringUtils.hasText(traceId)) {
            return new AtomicInteger();
        }
        return COUNTER_MAP.computeIfAbsent(traceId, key -> new AtomicInteger());
    }

    public static void clearCounter() {
        String traceId = MDC.get("trace_id");
        // ConcurrentHashMap 不允许 null 键
        if (traceId != null) {
            COUNTER_MAP.remove(traceId);
        }
    }

}
