// The launcher standing in for the Jenkins host: boots the stand-in Jenkins with this plug-in and runs one CLI command.
package launcher;

import hudson.ExtensionList;
import hudson.cli.CLICommand;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jenkins.model.Jenkins;
import jenkins.security.BasicHeaderAuthenticator;

import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategyImpl;

import org.springframework.security.core.Authentication;

/**
 * Usage: {@code [-auth NAME:SECRET] [COMMAND [ARGS...]]}, over the JENKINS_HOME named by the environment variable
 * of that name ({@code ./jenkins_home} by default). Users come from {@code JENKINS_HOME/users.txt}
 * (see {@link FileSecurityRealm}). Without a command, lists the commands.
 */
public class Main {
    public static void main(String[] args) {
        String env = System.getenv("JENKINS_HOME");
        System.exit(run(new File(env != null ? env : "jenkins_home"), args, System.in, System.out, System.err));
    }

    /**
     * Starts Jenkins over {@code home} as an administrator would set it up for this plug-in: the realm from
     * {@code users.txt}, the RBAC strategy, the plug-in registered and the initializers run.
     */
    public static Jenkins boot(File home) {
        Jenkins j = new Jenkins(home);
        j.setSecurityRealm(new FileSecurityRealm(new File(home, "users.txt")));
        j.setAuthorizationStrategy(new RoleMatrixAuthorizationStrategyImpl());
        j.getPluginManager().register("nectar-rbac", new RoleMatrixAuthorizationPlugin());
        j.runInitializers();
        return j;
    }

    /**
     * Boots over {@code home}, signs in and runs the command given by {@code args}.
     *
     * @return the exit code: the command's; 7 for bad credentials; 2 for an unknown command; 1 when the start fails
     */
    public static int run(File home, String[] args, InputStream in, PrintStream out, PrintStream err) {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        try {
            Jenkins j = boot(home);
            j.startPeriodicWork();
            Authentication auth = Jenkins.ANONYMOUS2;
            // Unlike the Jenkins CLI, -auth takes no @FILE form here: the argument is always split
            // at its first colon, so a leading @ is read as part of the name.
            if (rest.size() >= 2 && rest.get(0).equals("-auth")) {
                String credentials = rest.get(1);
                rest = rest.subList(2, rest.size());
                int colon = credentials.indexOf(':');
                auth = colon < 0 ? null : authenticate(j, credentials.substring(0, colon), credentials.substring(colon + 1));
                if (auth == null) {
                    err.println("ERROR: Bad Credentials");
                    return 7;
                }
            }
            if (rest.isEmpty()) {
                List<CLICommand> commands = new ArrayList<>(ExtensionList.lookup(CLICommand.class));
                commands.sort(Comparator.comparing(CLICommand::getName));
                for (CLICommand c : commands) {
                    out.println(c.getName() + "  " + c.getShortDescription());
                }
                return 0;
            }
            CLICommand command = CLICommand.clone(rest.get(0));
            if (command == null) {
                err.println("ERROR: No such command " + rest.get(0));
                return 2;
            }
            try (ACLContext ctx = ACL.as2(auth)) {
                return command.main(rest.subList(1, rest.size()), Locale.getDefault(), in, out, err);
            }
        } catch (Exception e) {
            err.println("ERROR: " + e.getMessage());
            return 1;
        } finally {
            Jenkins j = Jenkins.getInstanceOrNull();
            if (j != null) {
                j.cleanUp();
            }
        }
    }

    /**
     * Tries each {@link BasicHeaderAuthenticator} in order, then the realm.
     */
    private static Authentication authenticate(Jenkins j, String name, String secret) throws Exception {
        for (BasicHeaderAuthenticator a : ExtensionList.lookup(BasicHeaderAuthenticator.class)) {
            Authentication auth = a.authenticate2(null, null, name, secret);
            if (auth != null) {
                return auth;
            }
        }
        return ((FileSecurityRealm) j.getSecurityRealm()).authenticate(name, secret);
    }
}
