// Stand-in for Jenkins core (hudson.Extension): only the members this plug-in and its launcher use.
package hudson;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.java.sezpoz.Indexable;

/**
 * Registers a class (made with its no-argument constructor), a static factory method or a static field as an
 * extension. SezPoz indexes the annotated members at compile time; {@link ExtensionList} reads that index.
 */
@Indexable(type = Object.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD})
@Documented
public @interface Extension {

    /**
     * Extensions with a higher ordinal come first in an {@link ExtensionList}.
     */
    double ordinal() default 0;
}
