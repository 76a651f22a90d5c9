/*
 * Registers a logging helper and one logging aspect for each of six executor abstractions: plain
 * Executor, ExecutorService, ScheduledExecutorService, AsyncTaskExecutor,
 * AsyncListenableTaskExecutor and TaskScheduler. Each aspect is created only when the context
 * already holds a bean of its executor type and an ExecutorLog bean, and no bean of the aspect's
 * own type. Every aspect receives the ExecutorLog bean as its helper. The default helper needs a
 * TraceGenerator bean, such as the default one from FilterAutoConfiguration.
 */
package io.github.zalrovia.config;

import io.github.zalrovia.TraceGenerator;
import io.github.zalrovia.log.ExecutorLog;
import io.github.zalrovia.log.concurrent.aspect.AsyncListenableTaskExecutorLogAspect;
import io.github.zalrovia.log.concurrent.aspect.AsyncTaskExecutorLogAspect;
import io.github.zalrovia.log.concurrent.aspect.ExecutorLogAspect;
import io.github.zalrovia.log.concurrent.aspect.ExecutorServiceLogAspect;
import io.github.zalrovia.log.concurrent.aspect.ScheduledExecutorServiceLogAspect;
import io.github.zalrovia.log.concurrent.aspect.TaskSchedulerLogAspect;
import io.github.zalrovia.log.util.ExecutorLogHelper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncListenableTaskExecutor;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.scheduling.TaskScheduler;

/**
 * <b>事件日志相关类自动配置</b>
 */
@Configuration
public class ExecutorLogSupportAutoConfiguration {


    /**
     * Default helper, skipped when any ExecutorLog bean exists; its required TraceGenerator
     * parameter makes startup fail if no generator bean is available.
     */
    @Bean
    @ConditionalOnMissingBean(ExecutorLog.class)
    public ExecutorLog executorLogHelper(TraceGenerator traceGenerator){
        return new ExecutorLogHelper(traceGenerator);
    }

    /**
     * 注入默认的ExecutorLogAspect
     *
     * @param helper 事件日志帮助类
     * @return ExecutorLogAspect
     */
    @Bean
    @ConditionalOnBean(value = {Executor.class, ExecutorLog.class})
    @ConditionalOnMissingBean(ExecutorLogAspect.class)
    public ExecutorLogAspect executorLogAspect(ExecutorLog helper){
        // The Executor condition is also met by beans of the narrower executor types below, so
        // this aspect may be registered alongside those aspects.
        return new ExecutorLogAspect(helper);
    }

    /**
     * 注入默认的ExecutorServiceLogAspect
     *
     * @param helper 事件日志帮助类
     * @return ExecutorServiceLogAspect
     */
    @Bean
    @ConditionalOnBean(value = {ExecutorService.class, ExecutorLog.class})
    @ConditionalOnMissingBean(ExecutorServiceLogAspect.class)
    public ExecutorServiceLogAspect executorServiceLogAspect(ExecutorLog helper){
        return new ExecutorServiceLogAspect(helper);
    }

    /**
     * 注入ScheduledExecutorServiceLogAspect
     *
     * @param helper 事件日志帮助类
     * @return ScheduledExecutorServiceLogAspect
     */
    @Bean
    @ConditionalOnBean(value = {ScheduledExecutorService.class, ExecutorLog.class})
    @ConditionalOnMissingBean(ScheduledExecutorServiceLogAspect.class)
    public ScheduledExecutorServiceLogAspect scheduledExecutorServiceLogAspect(ExecutorLog helper){
        // A ScheduledExecutorService bean also satisfies the ExecutorService and Executor
        // conditions, so this aspect and the previous two can all exist at once.
        return new ScheduledExecutorServiceLogAspect(helper);
    }

    /**
     * 注入默认的AsyncTaskExecutorLogAspect
     *
     * @param helper 事件日志帮助类
     * @return AsyncTaskExecutorLogAspect
     */
    @Bean
    @ConditionalOnBean(value = {AsyncTaskExecutor.class, ExecutorLog.class})
    @ConditionalOnMissingBean(AsyncTaskExecutorLogAspect.class)
    public AsyncTaskExecutorLogAspect asyncTaskExecutorLogAspect(ExecutorLog helper){
        return new AsyncTaskExecutorLogAspect(helper);
    }

    /**
     * 注入默认的AsyncListenableTaskExecutorLogAspect
     *
     * @param helper 事件日志帮助类
     * @return AsyncListenableTaskExecutorLogAspect
     */
    @Bean
    @ConditionalOnBean(value = {AsyncListenableTaskExecutor.class, ExecutorLog.class})
    @ConditionalOnMissingBean(AsyncListenableTaskExecutorLogAspect.class)
    public AsyncListenableTaskExecutorLogAspect asyncListenableTaskExecutorLogAspect(ExecutorLog helper){
        // AsyncListenableTaskExecutor extends AsyncTaskExecutor, so a bean of this type also
        // triggers the AsyncTaskExecutor aspect above.
        return new AsyncListenableTaskExecutorLogAspect(helper);
    }

    /**
     * 注入默认的TaskSchedulerLogAspect
     *
     * @param helper 事件日志帮助类
     * @return TaskSchedulerLogAspect
     */
    @Bean
    @ConditionalOnBean(value = {TaskScheduler.class, ExecutorLog.class})
    @ConditionalOnMissingBean(TaskSchedulerLogAspect.class)
    public TaskSchedulerLogAspect taskSchedulerLogAspect(ExecutorLog helper){
        // TaskScheduler is not an Executor subtype, so this condition stands apart from the others
        // unless one bean implements both, as Spring's ThreadPoolTaskScheduler does.
        return new TaskSchedulerLogAspect(helper);
    }



}
