/*
 * Checks the Intrinsics null checks in app.reflect: the exact exception messages, and that the
 * thrown exception's top frame is the caller. It also checks that Reflection.createKotlinClass
 * returns a ClassReference wrapping the given Java class.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kotlin.jvm.internal.ClassReference;
import org.junit.Test;

public class ReflectTest {

    private static void greet(String name) {
        Intrinsics.checkParameterNotNull(name, "name");
    }

    @Test
    public void nullChecksNameTheParameterAndItsMethod() {
        Intrinsics.checkNotNull("x", "value");
        try {
            Intrinsics.checkNotNull(null, "value");
            throw new AssertionError();
        } catch (NullPointerException e) {
            assertEquals("value must not be null", e.getMessage());
            // The top stack frame is ReflectTest, so no frame inside Intrinsics is left on top.
            assertTrue(e.getStackTrace()[0].getClassName().equals(ReflectTest.class.getName()));
        }
        try {
            greet(null);
            throw new AssertionError();
        } catch (NullPointerException e) {
            // The message names the calling method with its class, greet, and the parameter name
            // given to the check.
            assertEquals("Parameter specified as non-null is null: method app.reflect.ReflectTest.greet, parameter name", e.getMessage());
        }
        // areEqual treats two nulls as equal.
        assertTrue(Intrinsics.areEqual(null, null));
    }

    @Test
    public void createKotlinClassWrapsTheJavaClass() {
        assertEquals(String.class, ((ClassReference) Reflection.createKotlinClass(String.class)).getJClass());
    }
}
