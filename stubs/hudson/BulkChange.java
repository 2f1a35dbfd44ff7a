// Stand-in for Jenkins core (hudson.BulkChange): only the members this plug-in and its launcher use.
package hudson;

import hudson.model.Saveable;

import java.io.Closeable;
import java.io.IOException;

/**
 * Holds back the {@link Saveable#save()} of one object on this thread until {@link #commit()}, so that many changes
 * are written once.
 */
public class BulkChange implements Closeable {
    private static final ThreadLocal<BulkChange> INSCOPE = new ThreadLocal<>();

    private final Saveable saveable;
    private final BulkChange parent;
    private boolean completed;

    public BulkChange(Saveable saveable) {
        this.saveable = saveable;
        this.parent = INSCOPE.get();
        INSCOPE.set(this);
    }

    /**
     * Ends the bulk change and saves the object.
     */
    public void commit() throws IOException {
        if (completed) {
            return;
        }
        pop();
        saveable.save();
    }

    /**
     * Ends the bulk change without saving.
     */
    public void abort() {
        if (!completed) {
            pop();
        }
    }

    @Override
    public void close() {
        abort();
    }

    private void pop() {
        completed = true;
        INSCOPE.set(parent);
    }

    /**
     * Whether a bulk change on {@code s} is open on this thread.
     */
    public static boolean contains(Saveable s) {
        for (BulkChange b = INSCOPE.get(); b != null; b = b.parent) {
            if (b.saveable == s) {
                return true;
            }
        }
        return false;
    }
}
