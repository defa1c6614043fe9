/*
 * Static helpers for null checks, equality and string joining. The two null checks throw a
 * NullPointerException whose stack trace has been cut so that it starts at the caller rather than
 * inside these helpers. Both throwing paths go through sanitizeException, which strips the frames
 * that belong to this class.
 */
package app.reflect;

import java.util.Arrays;

public class Intrinsics {
    private Intrinsics() {
    }

    /**
     * Two nulls count as equal; otherwise the result comes from first.equals(second).
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * The message is the caller's expression text with " must not be null" appended, so the
     * expression "user.name" gives "user.name must not be null".
     */
    public static void checkNotNull(Object value, String expression) {
        if (value == null) {
            throw sanitizeException(new NullPointerException(expression + " must not be null"));
        }
    }

    public static void checkParameterNotNull(Object value, String paramName) {
        if (value == null) {
            throwParameterIsNull(paramName);
        }
    }

    private static String parameterIsNullMessage(String paramName) {
        // Index 4 skips getStackTrace, this method, throwParameterIsNull and
        // checkParameterNotNull, which lands on the method that received the null argument.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        return "Parameter specified as non-null is null: method " + stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ", parameter " + paramName;
    }

    private static <T extends Throwable> T sanitizeException(T throwable) {
        return sanitizeStackTrace(throwable, Intrinsics.class.getName());
    }

    // Drops every frame up to and including the last one that belongs to the given class.
    static <T extends Throwable> T sanitizeStackTrace(T throwable, String className) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int i = 0; i < length; i++) {
            if (className.equals(stackTrace[i].getClassName())) {
                lastIndex = i;
            }
        }
        // When no frame matches, lastIndex stays -1 and the copy starts at 0, so the whole trace
        // is kept.
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex + 1, length));
        return throwable;
    }

    public static String stringConcat(String prefix, Object value) {
        // A null value is appended as the text "null".
        return prefix + value;
    }

    private static void throwParameterIsNull(String paramName) {
        throw sanitizeException(new NullPointerException(parameterIsNullMessage(paramName)));
    }
}
