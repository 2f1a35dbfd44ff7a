// Stand-in for Jenkins core (hudson.init.Initializer): only the members this plug-in and its launcher use.
package hudson.init;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.sezpoz.Indexable;

/**
 * Marks a public static no-argument method that Jenkins runs at start-up, once {@link #after()} is reached.
 * Indexed with a {@code void} type, as the methods return nothing.
 */
@Indexable(type = void.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Initializer {
    InitMilestone after() default InitMilestone.STARTED;

    InitMilestone before() default InitMilestone.COMPLETED;

    String[] requires() default {};

    String[] attains() default {};

    String displayName() default "";

    /**
     * Whether a failure of this initializer stops the start.
     */
    boolean fatal() default true;
}
