/*
 * An unchecked exception that carries a response enum beside its message and cause, so that a
 * handler can turn it into a coded response.
 */
package io.github.zalrovia.exception;

import io.github.zalrovia.CommonResponseEnum;
import io.github.zalrovia.IResponseEnum;

import lombok.Getter;

/**
 * <h1>基础异常，携带返回码枚举</h1>
 **/
@Getter
public class BaseException extends RuntimeException {

    /**
     * 返回码枚举
     */
    private final IResponseEnum responseEnum;

    public BaseException(IResponseEnum responseEnum, String message, Throwable cause) {
        super(message, cause);
        this.responseEnum = responseEnum;
    }

    public BaseException(IResponseEnum responseEnum, Throwable cause) {
        // The message defaults to the enum's own message; for example, SERVER_ERROR gives
        // "Internal Server Error".
        this(responseEnum, responseEnum.getMessage(), cause);
    }

    /**
     * Stands for {@link CommonResponseEnum#SERVER_ERROR} with its own message.
     */
    public BaseException(String message, Throwable cause) {
        this(CommonResponseEnum.SERVER_ERROR, message, cause);
    }
}
