package nectar.plugins.rbac;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;

import hudson.security.ACL;
import hudson.security.ACLContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import launcher.FileSecurityRealm;
import launcher.Main;

import nectar.plugins.rbac.sa.ServiceAccount;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Boots the stand-in Jenkins over a temporary JENKINS_HOME as the launcher does (realm from users.txt, the RBAC
 * strategy, the plug-in registered, its initializers run), with folders {@code A} and {@code A/B} and service
 * accounts switched on. Users: {@code admin} (group {@code admins}), {@code alice} (group {@code devs}) and
 * {@code bob}; each one's secret is its name.
 */
public abstract class JenkinsTestCase {

    static {
        // Group's permissions read this once, when the class is first loaded.
        System.setProperty(ServiceAccount.ENABLED_PROP, "true");
    }

    @TempDir
    protected File home;

    protected Jenkins j;

    /** What the launcher printed and returned. */
    public record Result(int code, String out, String err) {
    }

    @BeforeEach
    void bootJenkins() throws IOException {
        // Each line is name, secret and optional group; bob is given none, so he is in no realm
        // group.
        Files.writeString(new File(home, "users.txt").toPath(), "admin:admin:admins\nalice:alice:devs\nbob:bob\n");
        // The nested jobs directory lays out folders A and A/B before boot loads them.
        new File(home, "jobs/A/jobs/B").mkdirs();
        j = Main.boot(home);
        // The permission cache is static: a save of the plug-in drops what earlier tests left in it.
        RoleMatrixAuthorizationPlugin.getInstance().save();
    }

    @AfterEach
    void stopJenkins() {
        // Tests switch identity with ACL.as2; clearing here keeps one test's authentication off
        // the thread for the next.
        SecurityContextHolder.clearContext();
        // The instance may already be gone, for example when restart or cli failed between
        // stopping and booting; then there is nothing to clean up.
        Jenkins current = Jenkins.getInstanceOrNull();
        if (current != null) {
            current.cleanUp();
        }
    }

    /** Stops Jenkins and boots it again over the same home. */
    protected void restart() {
        j.cleanUp();
        j = Main.boot(home);
    }

    /** Runs the launcher over this home, as from the shell; Jenkins is stopped meanwhile and booted again after. */
    protected Result cli(String... args) {
        // Stopped first so the launcher and this Jenkins do not work on the same home at once. j
        // is replaced by a fresh boot, so folders or containers fetched earlier are stale
        // afterwards.
        j.cleanUp();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Empty input: anything the launcher reads from stdin meets end of input at once.
        int code = Main.run(home, args, new ByteArrayInputStream(new byte[0]),
                new PrintStream(out, true, StandardCharsets.UTF_8), new PrintStream(err, true, StandardCharsets.UTF_8));
        j = Main.boot(home);
        return new Result(code, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** The authentication the realm gives a user of users.txt. */
    protected Authentication auth(String user) {
        // The secret passed is the user's own name, as users.txt sets it.
        return ((FileSecurityRealm) j.getSecurityRealm()).authenticate(user, user);
    }

    /** Acts as that user until closed. */
    protected ACLContext as(String user) {
        return ACL.as2(auth(user));
    }

    /** Acts as SYSTEM until closed. */
    protected static ACLContext asSystem() {
        return ACL.as2(ACL.SYSTEM2);
    }

    protected AbstractFolder<?> folder(String fullName) {
        // Looked up as SYSTEM because getItemByFullName returns null for items the current user
        // cannot read.
        try (ACLContext ctx = asSystem()) {
            return j.getItemByFullName(fullName, AbstractFolder.class);
        }
    }

    /** A request as Stapler hands it to a handler: the submitted form, query parameters and the context path. */
    protected static StaplerRequest request(JSONObject form, Map<String, String> parameters) {
        return (StaplerRequest) Proxy.newProxyInstance(JenkinsTestCase.class.getClassLoader(), new Class<?>[] {StaplerRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getSubmittedForm" -> form;
                    // Names not in the map give null, as a missing request parameter does.
                    case "getParameter" -> parameters.get((String) args[0]);
                    case "getContextPath" -> "";
                    // Any other call throws, so a handler relying on an unstubbed method fails the
                    // test visibly.
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /** A response that records the redirects it is sent and the status it is given, as "redirect:URL" or "status:N". */
    protected static StaplerResponse response(List<String> record) {
        return (StaplerResponse) Proxy.newProxyInstance(JenkinsTestCase.class.getClassLoader(), new Class<?>[] {StaplerResponse.class},
                (proxy, method, args) -> switch (method.getName()) {
                    // The URL is taken as the last argument, so an overload with a leading status
                    // code records the same way.
                    case "sendRedirect", "sendRedirect2" -> record.add("redirect:" + args[args.length - 1]);
                    case "setStatus" -> record.add("status:" + args[0]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    protected static StaplerResponse response() {
        return response(new ArrayList<>());
    }
}
