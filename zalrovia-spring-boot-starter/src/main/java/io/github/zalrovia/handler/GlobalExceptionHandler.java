/*
 * Turns exceptions escaping controllers into ErrorResponse bodies. BaseException keeps its enum
 * code in the body under HTTP 500. The listed servlet exceptions are mapped by class name to
 * ServletResponseEnum, which gives the HTTP status. Anything else is logged and answered with
 * R.error500(). Spring picks the handler whose declared type is closest to the thrown class, so
 * the Exception catch-all only gets what the other two do not claim.
 */
package io.github.zalrovia.handler;

import io.github.zalrovia.ErrorResponse;
import io.github.zalrovia.ServletResponseEnum;
import io.github.zalrovia.exception.BaseException;
import io.github.zalrovia.util.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.ConversionNotSupportedException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingPathVariableException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.async.AsyncRequestTimeoutException;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * 全局异常处理
 * <p>Each servlet exception named in {@link ServletResponseEnum} answers that constant's body with
 * its code as HTTP status; a subclass answers as its nearest superclass that has a constant.</p>
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * The body carries the enum's code and the exception's message, which for exceptions built by
     * BusinessExceptionAssert already holds the formatted args; the HTTP status stays 500 whatever
     * that code is.
     */
    @ExceptionHandler(BaseException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ErrorResponse handleBaseException(BaseException e) {
        return R.error(e.getResponseEnum().getCode(), e.getMessage());
    }

    @ExceptionHandler({
            HttpRequestMethodNotSupportedException.class,
            NoHandlerFoundException.class,
            HttpMediaTypeNotSupportedException.class,
            MissingPathVariableException.class,
            MissingServletRequestParameterException.class,
            TypeMismatchException.class,
            HttpMessageNotReadableException.class,
            HttpMessageNotWritableException.class,
            HttpMediaTypeNotAcceptableException.class,
            ServletRequestBindingException.class,
            ConversionNotSupportedException.class,
            AsyncRequestTimeoutException.class
    })
    public ResponseEntity<ErrorResponse> handleServletException(Exception e) {
        // The walk starts at the thrown class and stops only on a match, so it relies on each
        // handled class, or one of its ancestors, having a constant with the same simple name.
        ServletResponseEnum responseEnum = null;
        for (Class<?> type = e.getClass(); responseEnum == null; type = type.getSuperclass()) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name, which here only
                // means "try the parent"; matching uses the simple name, so a constant must spell
                // the class name exactly.
                responseEnum = ServletResponseEnum.valueOf(type.getSimpleName());
            } catch (IllegalArgumentException ignored) {
                // no constant for this class, try its superclass
            }
        }
        // The same constant supplies the HTTP status and the body's code and message, so the two
        // always agree for servlet errors.
        return ResponseEntity.status(responseEnum.getCode()).body(R.error(responseEnum));
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ErrorResponse handleException(Exception e) {
        // Only this catch-all logs. Passing the exception as the last argument makes SLF4J print
        // its stack trace, even when getMessage() is null.
        log.error(e.getMessage(), e);
        // The client gets the generic server-error body, never the exception's own message.
        return R.error500();
    }
}
