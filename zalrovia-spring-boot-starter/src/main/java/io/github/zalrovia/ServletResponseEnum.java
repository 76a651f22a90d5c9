/*
 * Maps Spring MVC servlet exceptions, with each constant named after one exception class, to an
 * HTTP status code and an English message. Both are exposed through getCode and getMessage for the
 * BusinessExceptionAssert contract.
 */
package io.github.zalrovia;

/**
 * <h1>servlet异常返回错误码枚举</h1>
 **/
public enum ServletResponseEnum implements BusinessExceptionAssert {
    /**
     * Codes are not unique: seven constants share 400, so a lookup by code alone cannot tell them
     * apart, and only the constant name does.
     */
    HttpRequestMethodNotSupportedException(405,"Method Not Allowed"),
    NoHandlerFoundException(404,"Not Found"),
    HttpMediaTypeNotSupportedException(415,"Unsupported Media Type"),
    MissingPathVariableException(400,"Bad Request. Missing Path Variable"),
    MissingServletRequestParameterException(400,"Bad Request. Missing Request Parameter"),
    TypeMismatchException(400,"Bad Request. Type Mismatch"),
    HttpMessageNotReadableException(400,"Bad Request. Http Message Not Readable"),
    HttpMessageNotWritableException(400,"Bad Request. Http Message Not Writable"),
    HttpMediaTypeNotAcceptableException(406,"Not Acceptable"),
    ServletRequestBindingException(400,"Bad Request. Request Binding Failure"),
    ConversionNotSupportedException(400,"Bad Request. Conversion Not Supported"),
    AsyncRequestTimeoutException(408,"Request Timeout");

    /**
     * 错误码
     */
    private final int code;

    /**
     * 错误消息
     */
    private final String message;

    @Override
    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Each constant passes its status and message here once, and both fields are final, so the
     * pair never changes at runtime.
     */
    ServletResponseEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
