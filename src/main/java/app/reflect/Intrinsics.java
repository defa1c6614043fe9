package app.reflect;

import java.util.Arrays;

public class Intrinsics {
    private Intrinsics() {
    }

    /**
     * Two nulls count as equal; otherwise the result comes from obj.equals(obj2).
     */
    public static boolean areEqual(Object obj, Object obj2) {
        return obj == null ? obj2 == null : obj.equals(obj2);
    }

    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw sanitizeException(new NullPointerException(str + " must not be null"));
        }
    }

    public static void checkParameterNotNull(Object obj, String str) {
        if (obj == null) {
            throwParameterIsNull(str);
        }
    }

    private static String parameterIsNullMessage(String str) {
        // Index 4 assumes a fixed call chain: getStackTrace, this method, throwParameterIsNull,
        // checkParameterNotNull, then the caller it names. Adding or removing a hop shifts the
        // reported method.
        StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[4];
        return "Parameter specified as non-null is null: method " + stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName() + ", parameter " + str;
    }

    private static <T extends Throwable> T sanitizeException(T t) {
        return sanitizeStackTrace(t, Intrinsics.class.getName());
    }

    // Drops every frame up to and including the last one that belongs to the given class.
    static <T extends Throwable> T sanitizeStackTrace(T t, String str) {
        StackTraceElement[] stackTrace = t.getStackTrace();
        int length = stackTrace.length;
        int lastIndex = -1;
        for (int i = 0; i < length; i++) {
            if (str.equals(stackTrace[i].getClassName())) {
                lastIndex = i;
            }
        }
        // If no frame matches, lastIndex stays -1 and the whole trace is kept.
        t.setStackTrace(Arrays.copyOfRange(stackTrace, lastIndex + 1, length));
        return t;
    }

    public static String stringConcat(String str, Object obj) {
        return str + obj;
    }

    private static void throwParameterIsNull(String str) {
        throw sanitizeException(new NullPointerException(parameterIsNullMessage(str)));
    }
}
