/*
 * Defines the code the logging starter uses for annotation errors; as a BusinessExceptionAssert,
 * it can build exceptions that carry itself.
 */
package io.github.zalrovia;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * <h1>日志返回码枚举</h1>
 **/
@Getter
@AllArgsConstructor
public enum LogResponseEnum implements BusinessExceptionAssert {
    LOG_ANNOTATION_ERROR(5001, "Log annotation error");

    /**
     * 返回码
     */
    private final int code;

    /**
     * 返回消息
     */
    private final String message;
}
