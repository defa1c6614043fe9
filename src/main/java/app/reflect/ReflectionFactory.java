/*
 * Basic factory that wraps a Java class in a new ClassReference on each call.
 */
package app.reflect;

import kotlin.jvm.internal.ClassReference;
import kotlin.reflect.KClass;

public class ReflectionFactory {
    public KClass createKotlinClass(Class cls) {
        return new ClassReference(cls);
    }
}
