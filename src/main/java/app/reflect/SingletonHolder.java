/*
 * A final class whose only instance is the INSTANCE field, created at class load.
 */
package app.reflect;

public final class SingletonHolder {
    public static final SingletonHolder INSTANCE = new SingletonHolder();

    private SingletonHolder() {
    }
}
