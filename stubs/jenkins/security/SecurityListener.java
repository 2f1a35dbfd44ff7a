// Stand-in for Jenkins core (jenkins.security.SecurityListener): only the members this plug-in and its launcher use.
package jenkins.security;

import hudson.ExtensionPoint;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Hears about sign-ins.
 */
public abstract class SecurityListener implements ExtensionPoint {

    private static final Logger LOGGER = Logger.getLogger(SecurityListener.class.getName());

    /**
     * Reports that a user has signed in.
     */
    public static void fireAuthenticated2(UserDetails details) {
        // Only logs; Jenkins notifies every listener.
        LOGGER.log(Level.FINE, "authenticated: {0}", details.getUsername());
    }
}
