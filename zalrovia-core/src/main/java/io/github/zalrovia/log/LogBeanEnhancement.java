package io.github.zalrovia.log;

/**
 * 日志Bean增强类
 *
 */
public interface LogBeanEnhancement<R> {

    /**
     * 增强logBean
     *
     * @param logBean 日志Bean
     * @return 增强后的结果
     */
    R enhance(LogBean logBean);
}
