package io.github.zalrovia.util;

import io.github.zalrovia.CommonResponseEnum;
import io.github.zalrovia.ErrorResponse;
import io.github.zalrovia.IResponseEnum;
import io.github.zalrovia.SuccessNotResultResponse;
import io.github.zalrovia.SuccessResponse;

public class R {

    private R() {
    }

    public static SuccessNotResultResponse ok() {
        return ok(CommonResponseEnum.OK);
    }

    public static <T> SuccessResponse<T> ok(T data) {
        return ok(CommonResponseEnum.OK, data);
    }

    public static SuccessNotResultResponse ok(IResponseEnum responseEnum) {
        return new SuccessNotResultResponse(responseEnum);
    }

    public static SuccessNotResultResponse ok(int code, String msg) {
        return new SuccessNotResultResponse(code, msg);
    }

    public static <T> SuccessResponse<T> ok(int code, String msg, T data) {
        return new SuccessResponse<>(code, msg, data);
    }

    public static <T> SuccessResponse<T> ok(IResponseEnum responseEnum, T data) {
        return new SuccessResponse<>(responseEnum, data);
    }

    public static ErrorResponse error(int code, String msg) {
        return new ErrorResponse(code, msg);
    }

    public static ErrorResponse error(IResponseEnum responseEnum) {
        return new ErrorResponse(responseEnum);
    }

    public static ErrorResponse error500() {
        return new ErrorResponse(CommonResponseEnum.SERVER_ERROR);
    }

}
