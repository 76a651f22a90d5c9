/*
 * Holds an immutable code and message pair; the enum constructor copies both values from a
 * response enum at construction time.
 */
package io.github.zalrovia;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * <h1>基础返回体</h1>
 **/
@Getter
@AllArgsConstructor
public class BaseResponse {

    /**
     * 返回码
     */
    private final int code;

    /**
     * 返回消息
     */
    private final String message;

    public BaseResponse(IResponseEnum responseEnum) {
        this(responseEnum.getCode(), responseEnum.getMessage());
    }
}
