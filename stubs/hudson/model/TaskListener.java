// Stand-in for Jenkins core (hudson.model.TaskListener): only the members this plug-in and its launcher use.
package hudson.model;

import java.io.PrintStream;

/**
 * Where a running task reports its progress.
 */
public interface TaskListener {
    PrintStream getLogger();
}
