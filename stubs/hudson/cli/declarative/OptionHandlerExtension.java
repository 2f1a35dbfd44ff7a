// Stand-in for Jenkins core (hudson.cli.declarative.OptionHandlerExtension): only the members this plug-in and its launcher use.
package hudson.cli.declarative;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.java.sezpoz.Indexable;

/**
 * Marks an args4j {@code OptionHandler<X>} subclass that CLI commands use to parse arguments of type {@code X}.
 */
@Indexable
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionHandlerExtension {
}
