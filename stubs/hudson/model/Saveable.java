// Stand-in for Jenkins core (hudson.model.Saveable): only the members this plug-in and its launcher use.
package hudson.model;

import java.io.IOException;

/**
 * An object that keeps its state in a file.
 */
public interface Saveable {

    /**
     * Writes the state of this object to its file.
     */
    void save() throws IOException;
}
