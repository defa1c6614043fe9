/*
 * Contract for objects that can report the Java Class they stand for.
 */
package app.reflect;

public interface ClassProvider {
    Class<?> getJavaClass();
}
