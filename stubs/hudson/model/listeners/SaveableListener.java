// Stand-in for Jenkins core (hudson.model.listeners.SaveableListener): only the members this plug-in and its launcher use.
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.XmlFile;
import hudson.model.Saveable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Told whenever a {@link Saveable} has been written.
 */
public abstract class SaveableListener implements ExtensionPoint {
    private static final Logger LOGGER = Logger.getLogger(SaveableListener.class.getName());

    /**
     * Called after {@code o} has been written to {@code file}.
     */
    public void onChange(Saveable o, XmlFile file) {
    }

    /**
     * Tells every registered listener; one that throws is logged and skipped.
     */
    public static void fireOnChange(Saveable o, XmlFile file) {
        for (SaveableListener l : ExtensionList.lookup(SaveableListener.class)) {
            try {
                l.onChange(o, file);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Listener " + l.getClass().getName() + " failed on " + file, e);
            }
        }
    }
}
