// Stand-in for Jenkins core (hudson.model.AsyncPeriodicWork): only the members this plug-in and its launcher use.
package hudson.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link PeriodicWork} that runs {@link #execute(TaskListener)} with a listener whose output goes to the log.
 */
public abstract class AsyncPeriodicWork extends PeriodicWork {
    private static final Logger LOGGER = Logger.getLogger(AsyncPeriodicWork.class.getName());

    private final String name;

    protected AsyncPeriodicWork(String name) {
        this.name = name;
    }

    @Override
    protected final void doRun() throws Exception {
        long start = System.currentTimeMillis();
        LOGGER.log(getNormalLoggingLevel(), "Started {0}", name);
        // Runs on the calling thread, unlike Jenkins, which starts its own thread and skips a run
        // while one is busy.
        execute(new LogListener());
        LOGGER.log(getNormalLoggingLevel(), "Finished {0}. {1} ms", new Object[] {name, System.currentTimeMillis() - start});
    }

    protected abstract void execute(TaskListener listener) throws IOException, InterruptedException;

    /**
     * The level the start and end of each run are logged at.
     */
    protected Level getNormalLoggingLevel() {
        return Level.INFO;
    }

    /**
     * Sends each line printed to it to the log at the normal logging level.
     */
    private final class LogListener implements TaskListener {
        private final PrintStream logger = new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                if (b == '\n') {
                    LOGGER.log(getNormalLoggingLevel(), "{0}: {1}", new Object[] {name, line.toString(StandardCharsets.UTF_8)});
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8);

        @Override
        public PrintStream getLogger() {
            return logger;
        }
    }
}
