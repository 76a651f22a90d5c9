/*
 * Logs each value's toString to the global logger: a LogBean with an error at error level with its
 * throwable, anything else at info.
 */
package io.github.zalrovia.log;

import io.github.zalrovia.log.util.Loggers;

/**
 * 简单的日志Bean消费器
 *
 */
public class SimpleLogBeanConsumer<T> implements LogBeanConsumer<T> {


    @Override
    public void accept(T logBean) {
        if (logBean instanceof LogBean) {
            Throwable err = ((LogBean) logBean).getErr();
            if (err != null) {
                Loggers.GLOBAL_LOGGER.error(logBean.toString(), err);
                return;
            }
        }
        Loggers.GLOBAL_LOGGER.info(logBean.toString());
    }
}
