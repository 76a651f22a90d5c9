package io.github.zalrovia.log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.reflect.Method;
import java.util.List;

import lombok.Data;

/**
 * 日志Bean
 *
 */
@Data
public class LogBean {

    /**
     * 追踪ID
     */
    private String traceId;

    /**
     * 节点ID
     */
    private String spanId;

    /**
     * 父节点ID
     */
    private String parentId;

    /**
     * 日志名称
     */
    private String name;

    /**
     * 类名称
     */
    private String className;

    /**
     * 方法名称
     */
    private String methodName;

    /**
     * 方法对象, Jackson cannot write it, so it is left out of JSON
     */
    @JsonIgnore
    private Method method;

    /**
     * 参数名称
     */
    private List<String> parameterNames;

    /**
     * 实际入参
     */
    private List<Object> parameterArgs;

    /**
     * 返回值
     */
    private Object returnArg;

    /**
     * 方法执行耗时(毫秒)
     */
    private long cost;

    /**
     * 方法异常对象
     */
    private Throwable err;
}
