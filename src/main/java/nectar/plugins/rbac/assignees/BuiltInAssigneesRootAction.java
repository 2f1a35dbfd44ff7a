package nectar.plugins.rbac.assignees;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * Knows the built-in assignees: the {@code authenticated} sid every logged-in user has, and the
 * {@code anonymous} sid of a caller that is not logged in.
 */
public final class BuiltInAssigneesRootAction {

    /**
     * Holds only the static lookup and is never instantiated.
     */
    private BuiltInAssigneesRootAction() {}

    /**
     * The built-in assignee of that exact name, or null for any other name.
     * <p>
     * Each call gives a new assignee, since a group may mark the one it gets as ambiguous.
     */
    @CheckForNull
    public static BuiltInAssignee lookup(String name) {
        // Names match exactly and with case, so "Anonymous" gives null.
        if ("authenticated".equals(name)) {
            return new BuiltInAssignee(name, "Authenticated users");
        }
        if ("anonymous".equals(name)) {
            return new BuiltInAssignee(name, "Anonymous users");
        }
        return null;
    }
}
