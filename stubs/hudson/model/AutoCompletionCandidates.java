// Stand-in for Jenkins core (hudson.model.AutoCompletionCandidates): only the members this plug-in and its launcher use.
package hudson.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The values offered to complete what a user is typing in a form field.
 */
public class AutoCompletionCandidates {

    private final List<String> values = new ArrayList<>();

    public AutoCompletionCandidates add(String... v) {
        values.addAll(List.of(v));
        return this;
    }

    public List<String> getValues() {
        return values;
    }
}
