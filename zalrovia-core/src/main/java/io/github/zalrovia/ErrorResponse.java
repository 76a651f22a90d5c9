/*
 * An error body that adds no fields to the inherited code and message.
 */
package io.github.zalrovia;

/**
 * <h1>错误返回体</h1>
 **/
public class ErrorResponse extends BaseResponse {

    public ErrorResponse(int code, String message) {
        super(code, message);
    }

    public ErrorResponse(IResponseEnum responseEnum) {
        super(responseEnum);
    }
}
