/*
 * Hands out KClass objects through one ReflectionFactory that is chosen once, when this class is
 * first initialised, and then shared by every later call.
 */
package app.reflect;

import kotlin.reflect.KClass;

public class Reflection {
    private static final ReflectionFactory factory;
    private static final KClass[] emptyClassArray = new KClass[0];

    // Uses the full reflection implementation when it is on the classpath, else the basic factory.
    static {
        ReflectionFactory reflectionFactoryImpl = null;
        try {
            // A missing class, a failed construction or an object of the wrong type each leave the
            // variable null, so the basic factory below is used instead.
            reflectionFactoryImpl = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException unused) {
        }
        if (reflectionFactoryImpl == null) {
            reflectionFactoryImpl = new ReflectionFactory();
        }
        factory = reflectionFactoryImpl;
    }

    public static KClass createKotlinClass(Class cls) {
        return factory.createKotlinClass(cls);
    }
}
