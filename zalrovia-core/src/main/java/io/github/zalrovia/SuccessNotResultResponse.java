/*
 * A success body that carries only a code and a message; both constructors pass straight through
 * to the base class.
 */
package io.github.zalrovia;

/**
 * <h1>无数据的成功返回体</h1>
 **/
public class SuccessNotResultResponse extends BaseResponse {

    public SuccessNotResultResponse(int code, String message) {
        super(code, message);
    }

    public SuccessNotResultResponse(IResponseEnum responseEnum) {
        super(responseEnum);
    }
}
