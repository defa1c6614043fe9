package reflect;

/**
 * A class as the reflection layer hands it out.
 */
public interface KClass {
}
