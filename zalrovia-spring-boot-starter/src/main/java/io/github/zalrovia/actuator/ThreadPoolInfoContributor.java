/*
 * Publishes runtime metrics for the application's thread-pool beans into the actuator info
 * endpoint. contribute walks the include set: "*" expands to every bean of four executor types,
 * and any other entry is taken as a bean name, with exclude filtering both paths.
 * buildThreadPoolInfo dispatches by instanceof, and Spring's wrapper types are unwrapped to the
 * JDK executor they delegate to. The extractor registered for the executor's class builds the
 * detail map, which is added under "beanName#Type". The application context must be set before
 * contribute runs.
 */
package io.github.zalrovia.actuator;

import io.github.zalrovia.actuator.extractor.ScheduledThreadPoolExecutorExtractor;
import io.github.zalrovia.actuator.extractor.ThreadPoolExecutorExtractor;
import io.github.zalrovia.actuator.extractor.ThreadPoolExtractor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

/**
 * <h1>线程池信息输出</h1>
 **/
public class ThreadPoolInfoContributor implements InfoContributor, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(ThreadPoolInfoContributor.class);
    /**
     * 包含的线程池，为*则全部，若指定exclude，则排除exclude指定的线程池
     */
    @Value("${management.endpoint.info.thread-pool.include:*}")
    private Set<String> include;
    /**
     * 排除的线程池，优先级高于include
     */
    @Value("${management.endpoint.info.thread-pool.exclude:}")
    private Set<String> exclude;

    /**
     * key 线程池 类型 class
     * value 对应的解析器
     */
    private final Map<Class<?>, ThreadPoolExtractor<?>> threadPoolExtractorMap = new HashMap<>(4);
    /**
     * Set by Spring through setApplicationContext; every bean lookup below reads it, so contribute
     * needs that callback to have happened first.
     */
    private ApplicationContext context;

    /**
     * Keys are exact classes, and lookups use the bean's own class, past a CGLIB proxy (the
     * executor aspects proxy every pool bean). A subclass of either executor finds no extractor,
     * and that pool is left out with no error.
     */
    public ThreadPoolInfoContributor() {
        threadPoolExtractorMap.put(ThreadPoolExecutor.class, new ThreadPoolExecutorExtractor());
        // The scheduled extractor reuses the plain extractor and adds three policy flags, so
        // scheduled pools report a superset of the plain pool's fields.
        threadPoolExtractorMap.put(ScheduledThreadPoolExecutor.class, new ScheduledThreadPoolExecutorExtractor());
    }

    @Override
    public void contribute(Info.Builder builder) {
        // CollectionUtils.isEmpty also treats null as empty, so setInclude(null) or an empty set
        // turns the contributor off entirely.
        if (CollectionUtils.isEmpty(include)) {
            return;
        }
        // Entries are handled one by one. For example, with include={"*","ioPool"} and
        // exclude={"ioPool"}, ioPool is skipped on both paths. With the same include and an empty
        // exclude, ioPool's detail is written twice under one key, and the later write replaces
        // the earlier.
        include.forEach(e -> {
            if ("*".equals(e)) {
                buildAllThreadPoolInfo(builder);
            } else if (!exclude.contains(e)) {
                // A name that matches no bean makes getBean throw, and that exception propagates
                // out of contribute.
                buildThreadPoolInfo(builder, e);
            }
        });
    }

    /**
     * 构建所有线程池信息
     *
     * @param builder
     */
    private void buildAllThreadPoolInfo(Info.Builder builder) {
        // getBeanNamesForType also matches subclasses, so a ScheduledThreadPoolExecutor bean
        // appears in both the first and the second array. It is then built twice under the same
        // "#ScheduledThreadPoolExecutor" key.
        String[] threadPoolExecutorNames = context.getBeanNamesForType(ThreadPoolExecutor.class);
        String[] scheduledThreadPoolExecutorNames = context.getBeanNamesForType(ScheduledThreadPoolExecutor.class);
        String[] threadPoolTaskExecutorNames = context.getBeanNamesForType(ThreadPoolTaskExecutor.class);
        String[] threadPoolTaskSchedulerNames = context.getBeanNamesForType(ThreadPoolTaskScheduler.class);
        // exclude is matched against bean names, so its entries must be plain bean names, not the
        // "name#Type" detail keys.
        Arrays.stream(threadPoolExecutorNames).filter(e -> !exclude.contains(e))
                .forEach(beanName -> buildThreadPoolInfo(builder, beanName));
        Arrays.stream(scheduledThreadPoolExecutorNames).filter(e -> !exclude.contains(e))
                .forEach(beanName -> buildThreadPoolInfo(builder, beanName));
        Arrays.stream(threadPoolTaskExecutorNames).filter(e -> !exclude.contains(e))
                .forEach(beanName -> buildThreadPoolInfo(builder, beanName));
        Arrays.stream(threadPoolTaskSchedulerNames).filter(e -> !exclude.contains(e))
                .forEach(beanName -> buildThreadPoolInfo(builder, beanName));
    }

    /**
     * 根据beanName 构建线程池信息
     *
     * @param builder
     * @param beanName
     */
    private void buildThreadPoolInfo(Info.Builder builder, String beanName) {
        // 线程池不用考虑多例
        Object bean = context.getBean(beanName);
        // The scheduled check must come first because every ScheduledThreadPoolExecutor is also a
        // ThreadPoolExecutor; reversing the order would label it "#ThreadPoolExecutor". A bean of
        // none of the four types adds no detail.
        if (bean instanceof ScheduledThreadPoolExecutor) {
            buildScheduledThreadPoolExecutorInfo(builder, beanName + "#ScheduledThreadPoolExecutor",
                    (ScheduledThreadPoolExecutor) bean);
        } else if (bean instanceof ThreadPoolExecutor) {
            buildThreadPoolExecutorInfo(builder, beanName + "#ThreadPoolExecutor", (ThreadPoolExecutor) bean);
        } else if (bean instanceof ThreadPoolTaskExecutor) {
            buildThreadPoolTaskExecutorInfo(builder, beanName + "#ThreadPoolTaskExecutor",
                    (ThreadPoolTaskExecutor) bean);
        } else if (bean instanceof ThreadPoolTaskScheduler) {
            buildThreadPoolTaskSchedulerInfo(builder, beanName + "#ThreadPoolTaskScheduler",
                    (ThreadPoolTaskScheduler) bean);
        }
    }

    /**
     * 构建 java.util.concurrent.ThreadPoolExecutor 信息
     *
     * @param builder    用来构建info
     * @param name       名称，beanName#线程池类型
     * @param threadPool 线程池
     */
    @SuppressWarnings("unchecked")
    private void buildThreadPoolExecutorInfo(Info.Builder builder, String name, ThreadPoolExecutor threadPool) {
        // The unchecked cast holds only because each map key is paired with an extractor for that
        // same class. A null result means the class is unmapped, and no detail is written.
        ThreadPoolExtractor<ThreadPoolExecutor> extractor = (ThreadPoolExtractor<ThreadPoolExecutor>)
                threadPoolExtractorMap.get(ClassUtils.getUserClass(threadPool));
        if (Objects.nonNull(extractor)) {
            Map<String, Object> info = extractor.extract(threadPool);
            builder.withDetail(name, info);
        }
    }

    /**
     * 构建 ScheduledThreadPoolExecutor 信息
     *
     * @param builder    用来构建info
     * @param name       名称，beanName#线程池类型
     * @param threadPool 线程池
     */
    @SuppressWarnings("unchecked")
    private void buildScheduledThreadPoolExecutorInfo(Info.Builder builder, String name, ScheduledThreadPoolExecutor threadPool) {
        // Only ScheduledThreadPoolExecutor values reach this method, either directly or unwrapped
        // from a ThreadPoolTaskScheduler.
        ThreadPoolExtractor<ScheduledThreadPoolExecutor> extractor = (ThreadPoolExtractor<ScheduledThreadPoolExecutor>)
                threadPoolExtractorMap.get(ClassUtils.getUserClass(threadPool));
        if (Objects.nonNull(extractor)) {
            Map<String, Object> info = extractor.extract(threadPool);
            builder.withDetail(name, info);
        }
    }

    /**
     * 构建org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor信息
     *
     * @param builder    用来构建info
     * @param name       名称，beanName#线程池类型
     * @param threadPool 线程池
     */
    private void buildThreadPoolTaskExecutorInfo(Info.Builder builder, String name, ThreadPoolTaskExecutor threadPool) {
        // Reports the JDK executor that the Spring wrapper delegates to, so the fields match a
        // plain pool's, while the key keeps the "#ThreadPoolTaskExecutor" suffix.
        buildThreadPoolExecutorInfo(builder, name, threadPool.getThreadPoolExecutor());
    }

    /**
     * 构建org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler信息
     *
     * @param builder    用来构建info
     * @param name       名称，beanName#线程池类型
     * @param threadPool 线程池
     */
    private void buildThreadPoolTaskSchedulerInfo(Info.Builder builder, String name, ThreadPoolTaskScheduler threadPool) {
        // Unwraps to the scheduler's underlying ScheduledThreadPoolExecutor, so it shares that
        // extractor and its policy flags.
        buildScheduledThreadPoolExecutorInfo(builder, name, threadPool.getScheduledThreadPoolExecutor());
    }

    /**
     * Replaces the set injected from management.endpoint.info.thread-pool.include; an empty set or
     * null disables contribute.
     */
    public void setInclude(Set<String> include) {
        this.include = include;
    }

    /**
     * exclude is read with contains and never checked for null, so it must stay non-null whenever
     * include has entries.
     */
    public void setExclude(Set<String> exclude) {
        this.exclude = exclude;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }
}
