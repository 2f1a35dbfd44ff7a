// Stand-in for Jenkins core (hudson.security.ACL): only the members this plug-in and its launcher use.
package hudson.security;

import jenkins.model.Jenkins;
import org.acegisecurity.acls.sid.PrincipalSid;
import org.acegisecurity.acls.sid.Sid;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Decides who has which {@link Permission} on an object.
 */
public abstract class ACL {

    /**
     * Stands for every caller, anonymous or not.
     */
    public static final Sid EVERYONE = new Sid() {
        @Override
        public String toString() {
            return "EVERYONE";
        }
    };

    /**
     * Stands for the anonymous caller.
     */
    public static final Sid ANONYMOUS = new PrincipalSid("anonymous");

    /**
     * Jenkins itself, which may do everything.
     */
    public static final Authentication SYSTEM2 = new UsernamePasswordAuthenticationToken("SYSTEM", "SYSTEM");

    /**
     * Whether {@code a} has the permission here.
     */
    public abstract boolean hasPermission2(Authentication a, Permission permission);

    /**
     * Whether the current authentication has the permission here; always true for {@link #SYSTEM2}.
     */
    public final boolean hasPermission(Permission p) {
        Authentication a = Jenkins.getAuthentication2();
        if (a.equals(SYSTEM2)) {
            return true;
        }
        return hasPermission2(a, p);
    }

    /**
     * Throws {@link AccessDeniedException} unless the current authentication has the permission here.
     */
    public final void checkPermission(Permission p) {
        Authentication a = Jenkins.getAuthentication2();
        if (a.equals(SYSTEM2)) {
            return;
        }
        if (!hasPermission2(a, p)) {
            // A plain AccessDeniedException; Jenkins throws its subclass AccessDeniedException3,
            // with the same message.
            throw new AccessDeniedException(a.getName() + " is missing the " + p.group.title + "/" + p.name + " permission");
        }
    }

    /**
     * Makes {@code auth} the current authentication until the returned context is closed.
     */
    public static ACLContext as2(Authentication auth) {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(auth);
        SecurityContextHolder.setContext(context);
        return new ACLContext(previous);
    }
}
