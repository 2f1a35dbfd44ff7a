// Stand-in for Jenkins core (hudson.security.UserMayOrMayNotExistException2): only the members this plug-in and its launcher use.
package hudson.security;

import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The {@link SecurityRealm} cannot tell whether a user or group exists.
 */
public class UserMayOrMayNotExistException2 extends UsernameNotFoundException {

    private static final long serialVersionUID = 1L;

    public UserMayOrMayNotExistException2(String msg) {
        super(msg);
    }

    public UserMayOrMayNotExistException2(String msg, Throwable t) {
        super(msg, t);
    }
}
