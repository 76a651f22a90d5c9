package io.github.zalrovia;

import io.github.zalrovia.exception.BaseException;

import java.text.MessageFormat;

/**
 * <h1>业务异常断言</h1>
 * <p>The thrown BaseException carries this enum; its message is the enum's message formatted with
 * the args, followed by the extra message where an assert is given one.</p>
 **/
public interface BusinessExceptionAssert extends IResponseEnum, Assert {

    @Override
    default BaseException newException(String message, Object... args) {
        return newException(message, null, args);
    }

    @Override
    default BaseException newException(String message, Throwable cause, Object... args) {
        String msg = MessageFormat.format(getMessage(), args);
        return new BaseException(this, message == null ? msg : msg + ": " + message, cause);
    }

    @Override
    default BaseException newException(Object... args) {
        return newException((Throwable) null, args);
    }

    @Override
    default BaseException newException(Throwable cause, Object... args) {
        return new BaseException(this, MessageFormat.format(getMessage(), args), cause);
    }
}
