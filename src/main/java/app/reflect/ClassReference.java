package app.reflect;

import reflect.KClass;

/**
 * The KClass of one Java class.
 */
public class ClassReference implements KClass, ClassProvider {
    private final Class<?> jClass;

    public ClassReference(Class<?> jClass) {
        this.jClass = jClass;
    }

    @Override
    public Class<?> getJavaClass() {
        return jClass;
    }
}
