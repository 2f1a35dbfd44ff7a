/*
 * Authenticates HTTP basic credentials against service account tokens, and marks the resulting
 * requests so they can be recognized later. The authenticator resolves the username to a root or
 * folder account and checks the password against each token in order. It then records the last use
 * of the matching token, fires the authenticated event, and returns an Authentication that carries
 * the token. TokenCrumbExclusion uses isServiceAccount to let such requests through without a CSRF
 * crumb.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.SecurityRealm;
import hudson.security.csrf.CrumbExclusion;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import jenkins.model.Jenkins;
import jenkins.security.BasicHeaderAuthenticator;
import jenkins.security.SecurityListener;
import jenkins.util.SystemProperties;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * {@link BasicHeaderAuthenticator} for {@link ServiceAccount}s.
 */
@Extension(ordinal = 100)
public final class ServiceAccountAuthenticator extends BasicHeaderAuthenticator {

    /**
     * Authority granted to every service account, so that permissions can be given to service accounts.
     */
    public static final GrantedAuthority SA_AUTH =
            new SimpleGrantedAuthority(SystemProperties.getString(ServiceAccountAuthenticator.class.getName() + ".authority", "cloudbees-ci-service-account"));

    /**
     * Every service account gets the same two authorities: the standard authenticated one and
     * SA_AUTH. The name of SA_AUTH can be changed with the system property named after this class
     * plus ".authority".
     */
    private static final Set<GrantedAuthority> AUTHORITIES = Set.of(SecurityRealm.AUTHENTICATED_AUTHORITY2, SA_AUTH);

    @Override
    public Authentication authenticate2(HttpServletRequest req, HttpServletResponse rsp, String username, String password) throws IOException, ServletException {
        // Returning null hands the request on to other basic-header authenticators. So passwords
        // without the token prefix, or any password while the feature is off, are not handled
        // here; the prefix test comes first because it needs no lookup.
        if (!password.startsWith("cloudbees_ci_sa_")) {
            return null;
        }
        if (!ServiceAccount.enabled()) {
            return null;
        }
        // The last slash splits the folder path from the account name, so "team/app/ci" looks for
        // account "ci" in folder "team/app".
        int slash = username.lastIndexOf('/');
        AbstractFolder<?> saFolder = null;
        ServiceAccount sa;
        if (slash == -1) {
            sa = ServiceAccount.get(username);
        } else {
            // The folder must be found regardless of the caller's permissions
            try (ACLContext ctx = ACL.as2(ACL.SYSTEM2)) {
                // Running as SYSTEM2 makes the lookup ignore the read permissions of the caller,
                // who is not yet authenticated. A missing folder leaves saFolder null, and get
                // then returns null.
                saFolder = Jenkins.get().getItemByFullName(username.substring(0, slash), AbstractFolder.class);
            }
            sa = ServiceAccount.get(username.substring(slash + 1), saFolder);
        }
        if (sa == null) {
            return null;
        }
        // The first token whose check accepts the password wins, so an account with no tokens
        // never authenticates.
        Token matchedToken = sa.tokens().stream().filter(tok -> tok.check(password)).findFirst().orElse(null);
        if (matchedToken == null) {
            return null;
        }
        LastUsedTracker.touchLastUsed(matchedToken.id(), saFolder);
        SecurityListener.fireAuthenticated2(new ServiceAccountUserDetails(username));
        return new ServiceAccountAuthentication(username, matchedToken);
    }

    /**
     * This authentication is fixed as already authenticated: setAuthenticated always throws, so it
     * cannot be changed, and the matched token is exposed as the credentials.
     */
    private record ServiceAccountAuthentication(String name, Token token) implements Authentication {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getPrincipal() {
            return name;
        }

        @Override
        public Collection<? extends GrantedAuthority> getAuthorities() {
            return AUTHORITIES;
        }

        @Override
        public Object getCredentials() {
            return token;
        }

        @Override
        public Object getDetails() {
            return null;
        }

        @Override
        public boolean isAuthenticated() {
            return true;
        }

        @Override
        public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
            throw new IllegalArgumentException();
        }
    }

    private record ServiceAccountUserDetails(String name) implements UserDetails {
        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public Collection<? extends GrantedAuthority> getAuthorities() {
            return AUTHORITIES;
        }

        @Override
        public String getPassword() {
            return null;
        }
    }

    @Extension
    public static final class TokenCrumbExclusion extends CrumbExclusion {

        @Override
        public boolean process(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
            // Only requests whose current authentication came from this authenticator skip the
            // crumb check, by continuing the chain and returning true; returning false leaves
            // crumb handling as usual.
            if (isServiceAccount(Jenkins.getAuthentication2())) {
                chain.doFilter(request, response);
                return true;
            }

            return false;
        }
    }

    /**
     * Check if given authentication was from a service account (that is, using a token).
     */
    public static boolean isServiceAccount(@NonNull Authentication authn) {
        return authn instanceof ServiceAccountAuthentication;
    }

}
