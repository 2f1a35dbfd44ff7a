// Stand-in for Jenkins core (hudson.model.PeriodicWork): only the members this plug-in and its launcher use.
package hudson.model;

import hudson.ExtensionPoint;

import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Work that Jenkins runs over and over, every {@link #getRecurrencePeriod()} milliseconds, while it is up.
 */
public abstract class PeriodicWork extends TimerTask implements ExtensionPoint {
    private static final Logger LOGGER = Logger.getLogger(PeriodicWork.class.getName());

    /**
     * Milliseconds between two runs.
     */
    public abstract long getRecurrencePeriod();

    /**
     * Milliseconds before the first run; the recurrence period.
     */
    public long getInitialDelay() {
        // The full period; Jenkins picks a random delay below it.
        return getRecurrencePeriod();
    }

    protected abstract void doRun() throws Exception;

    /**
     * Runs {@link #doRun()}, logging whatever it throws so that the timer keeps going.
     */
    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Periodic work " + getClass().getName() + " failed", t);
        }
    }
}
