// Stand-in for Jenkins core (hudson.model.User): only the members this plug-in and its launcher use.
package hudson.model;

import hudson.Util;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import jenkins.model.Jenkins;

/**
 * A user of Jenkins. Users are kept per Jenkins, keyed by id under the security realm's user id strategy.
 */
public class User implements ModelObject {

    private static final Map<Jenkins, Map<String, User>> USERS = new WeakHashMap<>();

    private final String id;

    private User(String id) {
        this.id = id;
    }

    /**
     * The user of that id.
     *
     * @param create whether to make the user when there is none yet
     * @param context not used by this stand-in
     * @return the user, or {@code null} if there is none and {@code create} is false
     */
    @SuppressWarnings("rawtypes")
    public static User get(String idOrFullName, boolean create, Map context) {
        Jenkins jenkins = Jenkins.get();
        // Keys by id alone; Jenkins also resolves a full name to its user.
        String key = jenkins.getSecurityRealm().getUserIdStrategy().keyFor(idOrFullName);
        synchronized (USERS) {
            Map<String, User> users = USERS.computeIfAbsent(jenkins, j -> new HashMap<>());
            User user = users.get(key);
            if (user == null && create) {
                user = new User(idOrFullName);
                users.put(key, user);
            }
            return user;
        }
    }

    public String getId() {
        return id;
    }

    /**
     * The full name; this stand-in keeps no other name than the id.
     */
    public String getFullName() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return getFullName();
    }

    /**
     * The description the user gave; this stand-in keeps none.
     */
    public String getDescription() {
        return null;
    }

    /**
     * The URL relative to the Jenkins root.
     */
    public String getUrl() {
        return "user/" + Util.rawEncode(id);
    }
}
