/*
 * Registers a default trace ID generator, a request-context filter and a trace filter, each only
 * when the application defines no bean of that type. The trace filter is built from whichever
 * TraceGenerator bean is present.
 */
package io.github.zalrovia.config;

import io.github.zalrovia.SimpleTraceGenerator;
import io.github.zalrovia.TraceGenerator;
import io.github.zalrovia.filter.BasicTraceFilter;
import io.github.zalrovia.filter.DefaultTraceFilter;
import io.github.zalrovia.filter.GlobalFilter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p><b>过滤器自动配置类</b></p>
 */
@Configuration
public class FilterAutoConfiguration {

    /**
     * 默认链路ID生成器
     *
     * @return TraceGenerator
     */
    @Bean
    @ConditionalOnMissingBean(TraceGenerator.class)
    public TraceGenerator simpleTraceGenerator(){
        return new SimpleTraceGenerator();
    }

    /**
     * 全局context过滤器
     *
     * @return GlobalFilter
     */
    @Bean
    @ConditionalOnMissingBean(GlobalFilter.class)
    public GlobalFilter defaultGlobalFilter(){
        return new GlobalFilter();
    }

    /**
     * 链路ID过滤器
     *
     * @return DefaultTraceFilter
     */
    @Bean
    @ConditionalOnBean(TraceGenerator.class)
    @ConditionalOnMissingBean(BasicTraceFilter.class)
    public BasicTraceFilter defaultTraceIdFilter(TraceGenerator traceGenerator){
        // @ConditionalOnBean only sees beans defined before it; the generator defined earlier in
        // this class is registered first, so the condition holds even when the application
        // supplies no generator.
        return new DefaultTraceFilter(traceGenerator);
    }

}
