// Stand-in for Jenkins core (hudson.model.listeners.ItemListener): only the members this plug-in and its launcher use.
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.ExtensionPoint;
import hudson.model.Item;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Told about changes to items.
 */
public class ItemListener implements ExtensionPoint {
    private static final Logger LOGGER = Logger.getLogger(ItemListener.class.getName());

    /**
     * Called after {@code item} has been deleted.
     */
    public void onDeleted(Item item) {
    }

    /**
     * Tells every registered listener; one that throws is logged and skipped.
     */
    public static void fireOnDeleted(Item item) {
        for (ItemListener l : ExtensionList.lookup(ItemListener.class)) {
            try {
                l.onDeleted(item);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Listener " + l.getClass().getName() + " failed on deletion of " + item, e);
            }
        }
    }
}
