// Stand-in for Jenkins core (hudson.util.ListBoxModel): only the members this plug-in and its launcher use.
package hudson.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The options of a drop-down list in a form.
 */
public class ListBoxModel extends ArrayList<ListBoxModel.Option> {

    private static final long serialVersionUID = 1L;

    public ListBoxModel(Collection<Option> c) {
        super(c);
    }

    /**
     * One option: the text shown and the value submitted.
     */
    public static final class Option {

        public final String name;

        public final String value;

        public Option(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
