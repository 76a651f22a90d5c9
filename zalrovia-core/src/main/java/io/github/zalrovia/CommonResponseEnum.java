/*
 * Defines the general success and server-error codes; as a BusinessExceptionAssert, each constant
 * can also build exceptions that carry itself.
 */
package io.github.zalrovia;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * <h1>通用返回码枚举</h1>
 **/
@Getter
@AllArgsConstructor
public enum CommonResponseEnum implements BusinessExceptionAssert {
    OK(200, "OK"),
    SERVER_ERROR(500, "Internal Server Error");

    /**
     * 返回码
     */
    private final int code;

    /**
     * 返回消息
     */
    private final String message;
}
