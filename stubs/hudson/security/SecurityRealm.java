// Stand-in for Jenkins core (hudson.security.SecurityRealm): only the members this plug-in and its launcher use.
package hudson.security;

import jenkins.model.IdStrategy;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Knows the users and groups of Jenkins.
 */
public abstract class SecurityRealm {

    /**
     * The authority every signed-in user has.
     */
    public static final GrantedAuthority AUTHENTICATED_AUTHORITY2 = new SimpleGrantedAuthority("authenticated");

    /**
     * The user of that name; never {@code null}.
     *
     * @throws UsernameNotFoundException if there is no such user (by default: always)
     */
    public UserDetails loadUserByUsername2(String username) throws UsernameNotFoundException {
        throw new UsernameNotFoundException(username);
    }

    /**
     * The group of that name; never {@code null}.
     *
     * @throws UsernameNotFoundException if there is no such group; by default a
     *         {@link UserMayOrMayNotExistException2}, as this realm cannot tell
     */
    public GroupDetails loadGroupByGroupname2(String groupname, boolean fetchMembers) throws UsernameNotFoundException {
        throw new UserMayOrMayNotExistException2(groupname);
    }

    /**
     * How user ids compare; by default {@link IdStrategy#CASE_INSENSITIVE}.
     */
    public IdStrategy getUserIdStrategy() {
        return IdStrategy.CASE_INSENSITIVE;
    }

    /**
     * How group ids compare; by default as user ids.
     */
    public IdStrategy getGroupIdStrategy() {
        return getUserIdStrategy();
    }
}
