/*
 * Serializes each bean to JSON with Jackson and writes it to the global logger. A LogBean with an
 * error is logged at error level along with its throwable. Anything else is logged at info.
 */
package io.github.zalrovia.log.extension;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.zalrovia.LogResponseEnum;
import io.github.zalrovia.log.LogBean;
import io.github.zalrovia.log.LogBeanConsumer;
import io.github.zalrovia.log.util.Loggers;

/**
 * <p>
 * json格式
 * </p>
 */
public class JsonLogBeanConsumer<T> implements LogBeanConsumer<T> {

    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    @Override
    public void accept(T logBean) {
        try {
            Throwable err;
            // Beans that are not LogBean instances are always logged at info level.
            if (logBean instanceof LogBean && (err = ((LogBean) logBean).getErr()) != null) {
                Loggers.GLOBAL_LOGGER.error(OBJECT_MAPPER.writeValueAsString(logBean), err);
            } else {
                Loggers.GLOBAL_LOGGER.info(OBJECT_MAPPER.writeValueAsString(logBean));
            }
        } catch (JsonProcessingException e) {
            // A serialization failure becomes a warning and is not rethrown, so the bean itself is
            // not logged.
            Loggers.GLOBAL_LOGGER.warn(LogResponseEnum.LOG_ANNOTATION_ERROR.getMessage(), e);
        }
    }
}
