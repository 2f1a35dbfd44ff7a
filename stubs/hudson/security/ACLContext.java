// Stand-in for Jenkins core (hudson.security.ACLContext): only the members this plug-in and its launcher use.
package hudson.security;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Made by {@link ACL#as2}; {@link #close()} puts back the security context that was current before.
 */
public class ACLContext implements AutoCloseable {

    private final SecurityContext previous;

    ACLContext(SecurityContext previous) {
        this.previous = previous;
    }

    @Override
    public void close() {
        SecurityContextHolder.setContext(previous);
    }
}
