/*
 * Turns one intercepted @Log method call into a LogBean and passes it to consumers. handle builds
 * the bean from the join point, the MDC trace keys and the result, cost and error held in the
 * context. It then runs one enhancer over the bean and hands it to consumers, either on the
 * calling thread or through CompletableFuture. For the enhancer, the consumers, the async flag and
 * the executor name, a setting on the method's @Log wins over the class's @LogContext, and Spring
 * beans found by type act as the global fallback. Failures in the synchronous part are logged as
 * warnings rather than rethrown.
 */
package io.github.zalrovia.log.handler;

import io.github.zalrovia.LogResponseEnum;
import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.log.Log;
import io.github.zalrovia.log.LogBean;
import io.github.zalrovia.log.LogBeanConsumer;
import io.github.zalrovia.log.LogBeanEnhancement;
import io.github.zalrovia.log.LogContext;
import io.github.zalrovia.log.LogHandler;
import io.github.zalrovia.log.SpringAopLogHandlerContext;
import io.github.zalrovia.log.util.Loggers;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.MDC;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.util.StringUtils;

public class SpringAopLogHandler<T extends SpringAopLogHandlerContext> implements LogHandler<T> {

    /**
     * Source of the enhancer, consumer and executor beans, looked up by name or type on every call
     * rather than held.
     */
    private final ApplicationContext applicationContext;

    public SpringAopLogHandler(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void handle(T context) {
        // The method must carry @Log: a missing annotation causes a NullPointerException in
        // genLogBean, which the catch below turns into a warning.
        try {
            ProceedingJoinPoint proceedingJoinPoint = context.getProceedingJoinPoint();
            Object logBean = genLogBean(context);
            // 日志处理器增强
            Log logAnnotation = ((MethodSignature) proceedingJoinPoint.getSignature()).getMethod().getAnnotation(Log.class);
            // The class-level annotation is optional and stays null when absent, so every later
            // use guards for null.
            LogContext logContextAnnotation = (LogContext) proceedingJoinPoint.getSignature().getDeclaringType().getAnnotation(LogContext.class);
            // Enhancement runs here on the caller's thread, before the sync/async split, so
            // consumers on either path receive the enhanced bean.
            logBean = handleEnhancement(logAnnotation, logContextAnnotation, logBean);

            if(needAsync(logAnnotation, logContextAnnotation)){  // 异步
                String executorName;
                // The assignments inside the condition pick the executor name, method first, then
                // class; e.g. method "" and class "logPool" leave executorName as logPool and take
                // the else branch.
                if((!StringUtils.hasLength(executorName = logAnnotation.asyncExecutorName())) &&
                        (logContextAnnotation == null ||
                                !StringUtils.hasLength(executorName = logContextAnnotation.asyncExecutorName()))){
                    // With no name at either level, CompletableFuture's default async executor
                    // runs the consumers; the returned future is not kept, so an exception thrown
                    // there never reaches the catch below.
                    CompletableFuture.runAsync(new LogHandleConsumerRunnable(logAnnotation, logContextAnnotation, logBean));
                }else {
                    // If the named executor bean is missing or is not an Executor, getBean throws,
                    // the catch below logs it, and nothing is consumed.
                    CompletableFuture.runAsync(new LogHandleConsumerRunnable(logAnnotation, logContextAnnotation, logBean),
                            applicationContext.getBean(executorName, Executor.class));
                }
            }else { // 同步
                handleConsumers(logAnnotation, logContextAnnotation, logBean);
            }
        } catch (Exception e) {
            // Any failure while building, enhancing or synchronously consuming ends here and is
            // not rethrown to the caller of handle.
            Loggers.GLOBAL_LOGGER.warn("@Log handle exception", e);
        }
    }


    /**
     * 日志处理器增强
     */
    private Object handleEnhancement(Log logAnnotation,
                                     LogContext logContextAnnotation,
                                     Object logBean){
        // A non-empty enhancer name on the method overrides the class; only one enhancer is
        // applied, never a chain.
        if(!"".equals(logAnnotation.enhancement())){ // 方法上进行了增强器配置
            return handleEnhancementByBeanName(logAnnotation.enhancement(), logBean);
        }else if(logContextAnnotation != null &&
                !"".equals(logContextAnnotation.enhancement())){ // 类上进行了增强器配置
            return handleEnhancementByBeanName(logContextAnnotation.enhancement(), logBean);
        }else { // 全局增强器配置
            // The global enhancer is fetched by type, so exactly one LogBeanEnhancement bean must
            // exist or getBean throws.
            LogBeanEnhancement globalLogBeanEnhancement = applicationContext.getBean(LogBeanEnhancement.class);
            return globalLogBeanEnhancement.enhance((LogBean) logBean);
        }
    }


    /**
     * 日志消费
     */
    private void handleConsumers(Log logAnnotation, LogContext logContextAnnotation, Object logBean){
        // Consumer lists do not merge: a non-empty method list replaces the class list, which in
        // turn replaces the single global consumer.
        if(logAnnotation.consumers().length > 0){ // 方法上进行了消费器配置
            handleConsumersByBeanName(logAnnotation.consumers(), logBean);
        }else if(logContextAnnotation != null && logContextAnnotation.consumers().length > 0){ // 类上进行了消费器配置
            handleConsumersByBeanName(logContextAnnotation.consumers(), logBean);
        }else { // 全局消费器配置
            LogBeanConsumer globalLogBeanConsumer = applicationContext.getBean(LogBeanConsumer.class);
            globalLogBeanConsumer.accept(logBean);
        }
    }


    private Object handleEnhancementByBeanName(String enhancementBeanName, Object originLogBean){
        try {
            LogBeanEnhancement logBeanEnhancement = applicationContext.getBean(enhancementBeanName, LogBeanEnhancement.class);
            return logBeanEnhancement.enhance((LogBean) originLogBean);
        }catch (NoSuchBeanDefinitionException e){
            // An unknown bean name becomes a BaseException carrying LOG_ANNOTATION_ERROR, with the
            // lookup failure kept as its cause.
            throw new BaseException(LogResponseEnum.LOG_ANNOTATION_ERROR, e);
        }
    }

    private void handleConsumersByBeanName(String[] consumerBeanNameArr, Object logBean){
        // Consumers run in array order; if a later name is missing, the earlier ones have already
        // consumed the bean and the remaining ones are skipped.
        for (String consumerBeanName : consumerBeanNameArr) {
            try {
                LogBeanConsumer logBeanConsumer = applicationContext.getBean(consumerBeanName, LogBeanConsumer.class);
                logBeanConsumer.accept(logBean);
            }catch (NoSuchBeanDefinitionException e){
                throw new BaseException(LogResponseEnum.LOG_ANNOTATION_ERROR, e);
            }
        }
    }


    /**
     * 从注解生成一个LogBean
     * @param handlerContext LogHandlerContent
     * @return LogBean
     */
    private LogBean genLogBean(T handlerContext){

        ProceedingJoinPoint proceedingJoinPoint = handlerContext.getProceedingJoinPoint();
        Log logAnnotation = ((MethodSignature)proceedingJoinPoint.getSignature()).getMethod().getAnnotation(Log.class);
        // The @Log name must be non-empty and is checked before it is stored; trace_id, span_id
        // and parent_id are read from the MDC of the thread calling handle and are null when that
        // thread has none set.
        LogBean logBean = new LogBean();
        // 名称
        LogResponseEnum.LOG_ANNOTATION_ERROR.assertNotEmpty(logAnnotation.value());
        // 追踪ID
        logBean.setTraceId(MDC.get("trace_id"));
        // 节点ID
        logBean.setSpanId(MDC.get("span_id"));
        logBean.setParentId(MDC.get("parent_id"));
        // Log描述
        logBean.setName(logAnnotation.value());
        // 类名称
        logBean.setClassName(proceedingJoinPoint.getSignature().getDeclaringTypeName());
        // 方法名称
        logBean.setMethodName(proceedingJoinPoint.getSignature().getName());
        // 方法对象
        logBean.setMethod(((MethodSignature)proceedingJoinPoint.getSignature()).getMethod());
        // 参数名称
        logBean.setParameterNames(Arrays.asList(((MethodSignature)proceedingJoinPoint.getSignature()).getParameterNames()));
        // 实际入参
        logBean.setParameterArgs(Arrays.asList(proceedingJoinPoint.getArgs()));
        // 返回值
        logBean.setReturnArg(handlerContext.getResult());
        // 耗时
        logBean.setCost(handlerContext.getCost());
        // 是否有异常发生
        logBean.setErr(handlerContext.getErr());
        return logBean;
    }

    /**
     * 是否需要异步处理
     */
    private boolean needAsync(Log logAnnotation, LogContext logContextAnnotation) {
        // Async is on when either level sets it, so a class-level true cannot be switched off by a
        // method-level false.
        return logAnnotation.async() || (logContextAnnotation != null &&
                logContextAnnotation.async());
    }


    /**
     * Non-static so run can call the outer handleConsumers; it carries the already enhanced bean
     * to the executor thread.
     */
    private class LogHandleConsumerRunnable implements Runnable{
        private final Log logAnnotation;
        private final LogContext logContextAnnotation;
        private final Object logBean;

        private LogHandleConsumerRunnable(Log logAnnotation, LogContext logContextAnnotation, Object logBean) {
            this.logAnnotation = logAnnotation;
            this.logContextAnnotation = logContextAnnotation;
            this.logBean = logBean;
        }

        @Override
        public void run() {
            handleConsumers(logAnnotation, logContextAnnotation, logBean);
        }
    }

}
