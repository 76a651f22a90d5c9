/*
 * Wires the logging aspect: a default handler and context factory, plus default enhancement and
 * consumer beans, each backed off when the application supplies its own. The aspect receives a
 * handler and a factory bound to the same context type T, and the handler bean is created after
 * the factory bean, which it names. Unlike the others, the aspect bean, named spLogAspect, has no
 * back-off condition.
 */
package io.github.zalrovia.config;

import io.github.zalrovia.log.DefaultLogBeanEnhancement;
import io.github.zalrovia.log.LogAspect;
import io.github.zalrovia.log.LogBean;
import io.github.zalrovia.log.LogBeanConsumer;
import io.github.zalrovia.log.LogBeanEnhancement;
import io.github.zalrovia.log.LogHandler;
import io.github.zalrovia.log.LogHandlerContextFactory;
import io.github.zalrovia.log.SimpleLogBeanConsumer;
import io.github.zalrovia.log.SpringAopLogHandlerContext;
import io.github.zalrovia.log.SpringAopLogHandlerContextFactory;
import io.github.zalrovia.log.handler.SpringAopLogHandler;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * <b>日志相关类自动配置</b>
 */
@Configuration
public class LogAutoConfiguration {

    /**
     * The condition matches the raw LogBeanEnhancement type, so a user enhancement with any type
     * argument replaces this default.
     */
    @Bean
    @ConditionalOnMissingBean(LogBeanEnhancement.class)
    public LogBeanEnhancement<LogBean> logBeanEnhancement(){
        return new DefaultLogBeanEnhancement();
    }

    @Bean
    @ConditionalOnMissingBean(LogBeanConsumer.class)
    public LogBeanConsumer<LogBean> logConsumer(){
        return new SimpleLogBeanConsumer<>();
    }

    /**
     * 注入默认的LogHandler
     *
     * @param applicationContext spring上下文
     * @return LogHandler
     */
    @Bean
    @ConditionalOnMissingBean(LogHandler.class)
    @DependsOn({"springAopLogHandleContextFactory"})
    public LogHandler<SpringAopLogHandlerContext> springAopLogHandler(ApplicationContext applicationContext){
        // The handler is given the whole application context; the @DependsOn above names the
        // factory bean by its method name, so the two names must stay in step.
        return new SpringAopLogHandler<>(applicationContext);
    }

    /**
     * 注入默认的LogHandlerContextFactory
     *
     * @return LogHandlerContextFactory
     */
    @Bean
    @ConditionalOnMissingBean(SpringAopLogHandlerContextFactory.class)
    public LogHandlerContextFactory<SpringAopLogHandlerContext> springAopLogHandleContextFactory(){
        return new SpringAopLogHandlerContextFactory();
    }

    /**
     * logAspect 注入
     *
     * @param logHandler 日志处理器
     * @param logHandlerContextFactory 日志上下文构造工厂
     * @return LogAspect
     * @param <T> 日志上下文
     */
    @Bean("spLogAspect")
    public <T> LogAspect<T> logAspect(LogHandler<T> logHandler,
                                      LogHandlerContextFactory<T> logHandlerContextFactory){
        return new LogAspect<T>(logHandler, logHandlerContextFactory);
    }



}
