/*
 * Declares assertion checks whose failures all end in an exception built by the implementing type
 * through one of the newException factories. Each check tests its condition and, when it fails,
 * passes the failing value followed by the caller's args array, as one nested element, to
 * newException. The extraMsg variants use the (String, Object...) factory so that text becomes the
 * message. Collection checks reuse the single-value checks element by element, and type checks
 * first run assertNotNull on the class argument.
 */
package io.github.zalrovia;

import io.github.zalrovia.exception.BaseException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.springframework.lang.Nullable;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 断言校验工具
 *
 */
public interface Assert {

    /**
     * Used by every extraMsg check below: message is extraMsg, and args hold the failing value or
     * values followed by the caller's args array.
     */
    BaseException newException(String message, Object... args);

    BaseException newException(String message, Throwable cause, Object... args);

    /**
     * Used by every check without extraMsg; for example assertNotEmpty(emptyList, 7) reaches here
     * with args {emptyList, [7]}, and assertTrue(false) with {false}.
     */
    BaseException newException(Object... args);

    BaseException newException(Throwable cause, Object... args);


    // ===== 布尔断言 =====
    default void assertTrue(boolean expression, Object... args) {
        if (!expression) {
            throw newException(false, args);
        }
    }

    default void assertTrue(boolean expression, String extraMsg, Object... args) {
        if (!expression) {
            throw newException(extraMsg, false, args);
        }
    }

    default void assertTrue(boolean expression) {
        if (!expression) {
            throw newException(false);
        }
    }

    /**
     * Only Boolean.TRUE passes, so a null Boolean fails here and also fails every assertFalse
     * overload; the null itself is passed to newException.
     */
    default void assertTrue(@Nullable Boolean expression, Object... args) {
        if (!Boolean.TRUE.equals(expression)) {
            throw newException(expression, args);
        }
    }

    default void assertTrue(@Nullable Boolean expression, String extraMsg, Object... args) {
        if (!Boolean.TRUE.equals(expression)) {
            throw newException(extraMsg, expression, args);
        }
    }

    default void assertTrue(@Nullable Boolean expression) {
        if (!Boolean.TRUE.equals(expression)) {
            throw newException(expression);
        }
    }


    default void assertFalse(boolean expression, Object... args) {
        if (expression) {
            throw newException(true, args);
        }
    }

    default void assertFalse(boolean expression, String extraMsg, Object... args) {
        if (expression) {
            throw newException(extraMsg, true, args);
        }
    }

    default void assertFalse(@Nullable Boolean expression, Object... args) {
        if (!Boolean.FALSE.equals(expression)) {
            throw newException(expression, args);
        }
    }

    default void assertFalse(@Nullable Boolean expression, String extraMsg, Object... args) {
        if (!Boolean.FALSE.equals(expression)) {
            throw newException(extraMsg, expression, args);
        }
    }

    default void assertFalse(boolean expression) {
        if (expression) {
            throw newException(true);
        }
    }

    default void assertFalse(@Nullable Boolean expression) {
        if (!Boolean.FALSE.equals(expression)) {
            throw newException(expression);
        }
    }


    // ===== Nullable 空相关校验 =====
    default void assertNull(@Nullable Object obj, Object... args) {
        if (Objects.nonNull(obj)) {
            throw newException(obj, args);
        }
    }

    default void assertNull(@Nullable Object obj, String extraMsg, Object... args) {
        if (Objects.nonNull(obj)) {
            throw newException(extraMsg, obj, args);
        }
    }

    default void assertNotNull(@Nullable Object obj, Object... args) {
        if (Objects.isNull(obj)) {
            // The value is known to be null, so a literal null fills its slot; handing the array
            // over directly makes it the varargs array {null, args} rather than a single wrapped
            // element.
            throw newException(new Object[]{null, args});
        }
    }

    default void assertNotNull(@Nullable Object obj, String extraMsg, Object... args) {
        if (Objects.isNull(obj)) {
            throw newException(extraMsg, new Object[]{null, args});
        }
    }

    default void assertHasLength(@Nullable String text, Object... args) {
        if (!StringUtils.hasLength(text)) {
            // Builds the same {text, args} array as the other checks; a null text fails just like
            // an empty one.
            throw newException(Arrays.asList(new Serializable[]{text, args}).toArray());
        }
    }

    default void assertHasLength(@Nullable String text, String extraMsg, Object... args) {
        if (!StringUtils.hasLength(text)) {
            throw newException(extraMsg, text, args);
        }
    }

    /**
     * Stricter than assertHasLength: "  " has length 2 and passes that check, but fails this one
     * because it holds no non-whitespace character.
     */
    default void assertHasText(@Nullable String text, Object... args) {
        if (!StringUtils.hasText(text)) {
            throw newException(Arrays.asList(new Serializable[]{text, args}).toArray());
        }
    }

    default void assertHasText(@Nullable String text, String extraMsg, Object... args) {
        if (!StringUtils.hasText(text)) {
            throw newException(extraMsg, text, args);
        }
    }

    /**
     * Spring's ObjectUtils.isEmpty counts null and an empty Optional, array, CharSequence,
     * Collection or Map as empty; any other non-null object is non-empty.
     */
    default void assertEmpty(@Nullable Object obj, Object... args) {
        if (!ObjectUtils.isEmpty(obj)) {
            throw newException(obj, args);
        }
    }

    default void assertEmpty(@Nullable Object obj, String extraMsg, Object... args) {
        if (!ObjectUtils.isEmpty(obj)) {
            throw newException(extraMsg, obj, args);
        }
    }

    default void assertNotEmpty(@Nullable Object obj, Object... args) {
        if (ObjectUtils.isEmpty(obj)) {
            throw newException(obj, args);
        }
    }

    default void assertNotEmpty(@Nullable Object obj, String extraMsg, Object... args) {
        if (ObjectUtils.isEmpty(obj)) {
            throw newException(extraMsg, obj, args);
        }
    }

    // ===== 类型断言 =====
    default void assertInstanceOf(Class<?> type, @Nullable Object obj, Object... args) {
        // A null type fails through assertNotNull with no extra args instead of reaching
        // isInstance; a null obj then fails because isInstance(null) is false.
        assertNotNull(type);
        if (!type.isInstance(obj)) {
            throw newException(type, obj, args);
        }
    }


    default void assertInstanceOf(Class<?> type, @Nullable Object obj, String extraMsg, Object... args) {

        assertNotNull(type);
        if (!type.isInstance(obj)) {
            throw newException(extraMsg, type, obj, args);
        }
    }


    default void assertAssignable(Class<?> superType, @Nullable Class<?> subType, Object... args) {

        assertNotNull(superType);
        // The null test comes first because Class.isAssignableFrom throws NullPointerException on
        // null; superType Number with subType Integer passes, the reverse fails.
        if (subType == null || !superType.isAssignableFrom(subType)) {
            throw newException(superType, subType, args);
        }
    }

    default void assertAssignable(Class<?> superType, @Nullable Class<?> subType, String extraMsg, Object... args) {
        assertNotNull(superType);
        if (subType == null || !superType.isAssignableFrom(subType)) {
            throw newException(extraMsg, superType, subType, args);
        }
    }

    // ===== 集合断言 =====
    default void assertNoNullElements(@Nullable Collection<?> collection, Object... args) {
        // A null collection is accepted unchecked; the loop stops at the first null element, and
        // the exception carries {null, args} without that element's position.
        if (collection != null) {
            for (Object e : collection) {
                assertNotNull(e, args);
            }
        }
    }

    default void assertNoNullElements(@Nullable Collection<?> collection, String extraMsg, Object... args) {
        if (collection != null) {
            for (Object e : collection) {
                assertNotNull(e, extraMsg, args);
            }
        }
    }

    /**
     * Each element goes through assertNotEmpty, so a null element, "" or an empty list inside the
     * collection fails, and that element is passed to newException.
     */
    default void assertNoEmptyElements(@Nullable Collection<?> collection, Object... args) {
        if (collection != null) {
            for (Object e : collection) {
                assertNotEmpty(e, args);
            }
        }
    }

    default void assertNoEmptyElements(@Nullable Collection<?> collection, String extraMsg, Object... args) {
        if (collection != null) {
            for (Object e : collection) {
                assertNotEmpty(e, extraMsg, args);
            }
        }
    }


}
