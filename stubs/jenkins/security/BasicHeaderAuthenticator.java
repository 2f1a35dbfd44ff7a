// Stand-in for Jenkins core (jenkins.security.BasicHeaderAuthenticator): only the members this plug-in and its launcher use.
package jenkins.security;

import hudson.ExtensionPoint;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import org.springframework.security.core.Authentication;

/**
 * Checks the user name and password of an HTTP basic header (or of the launcher's {@code -auth}); registered with
 * {@code @Extension} and asked in order.
 */
public abstract class BasicHeaderAuthenticator implements ExtensionPoint {

    /**
     * The authentication for these credentials, or {@code null} when this authenticator does not accept them, so
     * the next one is asked. By default {@code null}.
     */
    public Authentication authenticate2(HttpServletRequest req, HttpServletResponse rsp, String username, String password)
            throws IOException, ServletException {
        return null;
    }
}
