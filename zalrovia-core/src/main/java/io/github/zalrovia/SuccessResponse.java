/*
 * A success body that adds a typed payload to the inherited code and message; neither constructor
 * checks the payload, so it may be null.
 */
package io.github.zalrovia;

import lombok.Getter;

/**
 * <h1>带数据的成功返回体</h1>
 **/
@Getter
public class SuccessResponse<T> extends BaseResponse {

    /**
     * 返回数据
     */
    private final T data;

    public SuccessResponse(int code, String message, T data) {
        super(code, message);
        this.data = data;
    }

    public SuccessResponse(IResponseEnum responseEnum, T data) {
        super(responseEnum);
        this.data = data;
    }
}
