// Stand-in for Jenkins core (hudson.security.AuthorizationStrategy): only the members this plug-in and its launcher use.
package hudson.security;

import hudson.ExtensionPoint;
import hudson.model.Describable;
import hudson.model.Item;
import java.util.Collection;

/**
 * Decides who may do what in Jenkins by giving the {@link ACL}s.
 */
public abstract class AuthorizationStrategy implements Describable<AuthorizationStrategy>, ExtensionPoint {

    /**
     * The ACL of Jenkins itself.
     */
    public abstract ACL getRootACL();

    /**
     * The ACL of an item; by default the root ACL.
     */
    public ACL getACL(Item item) {
        return getRootACL();
    }

    /**
     * The group names this strategy refers to.
     */
    public abstract Collection<String> getGroups();
}
