// Stand-in for Jenkins core (hudson.security.csrf.CrumbExclusion): only the members this plug-in and its launcher use.
package hudson.security.csrf;

import hudson.ExtensionPoint;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Lets some requests pass without a crumb; registered with {@code @Extension}.
 */
public abstract class CrumbExclusion implements ExtensionPoint {

    /**
     * Handles the request itself (passing it down the chain) and returns {@code true} when it needs no crumb;
     * returns {@code false} to leave it to the crumb check.
     */
    public abstract boolean process(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException;
}
