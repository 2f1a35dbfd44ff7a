// Stand-in for Jenkins core (hudson.security.SidACL): only the members this plug-in and its launcher use.
package hudson.security;

import org.acegisecurity.acls.sid.GrantedAuthoritySid;
import org.acegisecurity.acls.sid.PrincipalSid;
import org.acegisecurity.acls.sid.Sid;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * An {@link ACL} that answers per {@link Sid}: a principal, one of its authorities, or {@link ACL#EVERYONE}.
 */
public abstract class SidACL extends ACL {

    /**
     * Asks the sids of {@code a} (its name, then each authority, then {@link ACL#EVERYONE}) about the permission
     * and then about each permission that implies it; the first answer counts, and no answer is no.
     */
    @Override
    public boolean hasPermission2(Authentication a, Permission permission) {
        // Jenkins grants ACL.SYSTEM2 everything before asking any sid, while this stub asks its
        // sids like any other.
        for (Permission p = permission; p != null; p = p.impliedBy) {
            Boolean b = hasPermission(new PrincipalSid(a.getName()), p);
            for (GrantedAuthority ga : a.getAuthorities()) {
                if (b == null) {
                    b = hasPermission(new GrantedAuthoritySid(ga.getAuthority()), p);
                }
            }
            if (b == null) {
                b = hasPermission(EVERYONE, p);
            }
            if (b != null) {
                return b;
            }
        }
        return false;
    }

    /**
     * Whether the sid has the permission: {@code true}, {@code false}, or {@code null} when this ACL does not say.
     */
    protected abstract Boolean hasPermission(Sid p, Permission permission);

    /**
     * The name of a sid: an authority's name, a principal's name, {@code role_everyone} for {@link ACL#EVERYONE}.
     */
    protected String toString(Sid p) {
        if (p instanceof GrantedAuthoritySid) {
            return ((GrantedAuthoritySid) p).getGrantedAuthority();
        }
        if (p instanceof PrincipalSid) {
            return ((PrincipalSid) p).getPrincipal();
        }
        if (p == EVERYONE) {
            return "role_everyone";
        }
        return p.toString();
    }
}
