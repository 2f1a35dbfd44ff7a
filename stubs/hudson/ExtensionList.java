// Stand-in for Jenkins core (hudson.ExtensionList): only the members this plug-in and its launcher use.
package hudson;

import java.util.AbstractList;
import java.util.List;
import jenkins.model.Jenkins;

/**
 * The extensions of one type known to a {@link Jenkins}, highest {@link Extension#ordinal()} first.
 * Built by {@link Jenkins#getExtensionList(Class)}, which creates each extension once.
 */
public class ExtensionList<T> extends AbstractList<T> {

    private final List<T> extensions;

    public ExtensionList(List<T> extensions) {
        // Fixed here; Jenkins' own list grows when plug-ins load.
        this.extensions = List.copyOf(extensions);
    }

    /**
     * The extensions of the given type in the current Jenkins.
     *
     * @throws IllegalStateException if Jenkins is not running
     */
    public static <T> ExtensionList<T> lookup(Class<T> type) {
        return Jenkins.get().getExtensionList(type);
    }

    @Override
    public T get(int index) {
        return extensions.get(index);
    }

    @Override
    public int size() {
        return extensions.size();
    }
}
