package nectar.plugins.rbac.listener;

import hudson.ExtensionList;

import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tells every registered listener of a type; a listener that throws is logged and skipped.
 */
final class Listeners {
    private static final Logger LOGGER = Logger.getLogger(Listeners.class.getName());

    private Listeners() {
    }

    /**
     * Only RuntimeException is caught; an Error from a listener still propagates and skips the
     * listeners after it.
     */
    static <L> void fire(Class<L> type, Consumer<L> call) {
        for (L l : ExtensionList.lookup(type)) {
            try {
                call.accept(l);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, type.getSimpleName() + " " + l + " failed", e);
            }
        }
    }
}
