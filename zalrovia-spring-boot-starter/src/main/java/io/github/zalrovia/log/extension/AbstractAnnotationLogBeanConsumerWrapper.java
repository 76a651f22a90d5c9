/*
 * Lets a log-bean consumer take one of two paths, depending on whether the logged method carries a
 * given annotation. accept builds a key from the method's signature and looks up a cached status
 * in a static map that every instance uses. The first time a key is seen, doAnnotation reads the
 * annotation by reflection, records EXISTS or NOT_EXISTS, and runs the matching handler. Later
 * calls go straight to doExistsAnnotation or doNotExistsAnnotation. The annotation class is read
 * from the runtime class's generic superclass, so the concrete class must directly extend this one
 * and name a concrete annotation as its second type argument.
 */
package io.github.zalrovia.log.extension;

import io.github.zalrovia.log.LogBean;
import io.github.zalrovia.log.LogBeanConsumer;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * <p>
 * 基于注解的扩展: 模板实现
 * </p>
 */
public abstract class AbstractAnnotationLogBeanConsumerWrapper<T extends LogBean, P extends Annotation> implements LogBeanConsumer<T> {

    /**
     * 注解类型class
     */
    private final Class<P> type = (Class<P>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[1];

    /**
     * 注解缓存Map
     */
    private static final Map<String, LogAnnotationStatus> ANNOTATION_CACHE_MAP = new ConcurrentHashMap<>();


    /**
     * getOrDefault also gives UNKNOWN for a key that has never been stored. Two threads can both
     * take the first-time path for the same key, but each of them writes the same status.
     */
    @Override
    public void accept(T logBean) {
        // 生成方法ID，此处方法信息一般是不会改变的，所以使用方法ID作为缓存key来提升性能
        String methodId = genMethodId(logBean);
        // 获取缓存中包含的信息
        LogAnnotationStatus stat = ANNOTATION_CACHE_MAP.getOrDefault(methodId, LogAnnotationStatus.UNKNOWN);
        // 未知元注解状态
        if (stat == LogAnnotationStatus.UNKNOWN) {
            doAnnotation(methodId, logBean);
        }
        // 不存在元注解状态
        else if (stat == LogAnnotationStatus.NOT_EXISTS) {
            doNotExistsAnnotation(methodId,logBean);
        }
        // 存在元注解状态
        else if (stat == LogAnnotationStatus.EXISTS) {
            // Only the status is cached, not the annotation instance, so each EXISTS call reads
            // the annotation again through reflection.
            P annotation = logBean.getMethod().getAnnotation(type);
            doExistsAnnotation(methodId, logBean, annotation);
        }
    }

    /**
     * 生成方法ID
     * @param logBean 日志bean
     * @return 方法ID
     */
    protected String genMethodId(T logBean) {
        // Parameter types are part of the key so that overloads get separate cache entries.
        Class<?>[] parameterTypes = logBean.getMethod().getParameterTypes();
        // For example, com.a.Foo#bar(String, int) gives "com.a.Foo#bar(java.lang.String, int)". A
        // method with no parameters gives just "com.a.Foo#bar", with no parentheses.
        return logBean.getClassName() + "#" + logBean.getMethodName() + (parameterTypes.length == 0 ? "" : "(" + Arrays.stream(parameterTypes).map(Class::getName).collect(Collectors.joining(", ")) + ")");
    }

    /**
     * 执行元注解
     * @param methodId methodId
     * @param logBean logBean
     */
    protected void doAnnotation(String methodId, T logBean) {
        P annotation = logBean.getMethod().getAnnotation(type);
        if (annotation == null) {
            // The handler runs before NOT_EXISTS is stored. If it throws, nothing is cached and
            // the next call reflects again.
            doNotExistsAnnotation(methodId, logBean);
            // 此方法不存在注解
            ANNOTATION_CACHE_MAP.put(methodId, LogAnnotationStatus.NOT_EXISTS);
            return;
        }
        // 此方法存在注解
        ANNOTATION_CACHE_MAP.put(methodId, LogAnnotationStatus.EXISTS);
        // The EXISTS status is already stored at this point, so a handler that throws does not
        // cause another reflection on the next call.
        doExistsAnnotation(methodId, logBean, annotation);
    }

    /**
     * 不存在注解时处理方法
     * @param methodId methodId
     * @param logBean logBean
     */
    protected abstract void doNotExistsAnnotation(String methodId, T logBean);

    /**
     * 存在注解时处理方法
     * @param methodId methodId
     * @param logBean logBean
     * @param annotation annotation
     */
    protected abstract void doExistsAnnotation(String methodId, T logBean, P annotation);

    /**
     * 注解状态
     */
    enum LogAnnotationStatus {
        // 未知(未知说明还未加载真实的注解信息)
        UNKNOWN,
        // 此方法不存在注解
        NOT_EXISTS,
        // 此方法存在注解
        EXISTS,
    }
}
