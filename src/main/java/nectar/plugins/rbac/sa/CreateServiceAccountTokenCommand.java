/*
 * Generates a new token for an existing service account and prints its id and password on stdout,
 * separated by a space. The account is looked up by name in the root configuration or in a
 * folder's container, after a MANAGE check on Jenkins or that folder, and a missing account gives
 * exit status 1. The copy returned by withNewToken then replaces the stored account: at root by
 * rebuilding and saving the whole set, in a folder through addOrReplaceServiceAccount.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.Extension;
import hudson.cli.CLICommand;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupContainerReference;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.jenkinsci.remoting.util.DurationStyle;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;

public final class CreateServiceAccountTokenCommand extends CLICommand {
    @Argument(index = 0, required = true, usage = "root | path/to/folder")
    public GroupContainerReference container;

    @Argument(index = 1, metaVar = "NAME", required = true)
    public String name;

    @Option(name = "--description", usage = "Optional description for the token")
    public String description;

    /**
     * Parsed in run() with days as the unit for a bare number, so "30" and "30d" both mean thirty
     * days from now; when absent, the token gets a null expiration.
     */
    @Option(name = "--expiration", usage = "Optional expiration time starting from now. Example: 30d")
    public String expiration;

    @Extension
    public static CreateServiceAccountTokenCommand make() {
        return ServiceAccount.enabled() ? new CreateServiceAccountTokenCommand() : null;
    }

    public String getShortDescription() {
        return "Creates a token for a service account";
    }

    @Override
    protected int run() throws Exception {
        AbstractFolder<?> folder;
        ServiceAccount sa;
        GroupContainer gc = container.get();
        if (gc instanceof RootProxyGroupContainer) {
            Jenkins.get().checkPermission(Group.MANAGE);
            // A null folder marks the root case for the write step below.
            folder = null;
            sa = RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts().stream()
                    .filter(_sa -> _sa.name().equals(name)).findFirst().orElse(null);
        } else if (gc instanceof FolderProxyGroupContainer<?> fpgc) {
            folder = (AbstractFolder<?>) fpgc.getContainer();
            folder.checkPermission(Group.MANAGE);
            sa = fpgc.getServiceAccount(name);
        } else {
            throw new IllegalArgumentException("Unsupported container: " + gc);
        }
        if (sa == null) {
            stderr.println("Not found");
            return 1;
        }
        var password = Token.newPassword();
        // Parsed before anything is written, so a malformed duration fails the command with
        // nothing stored.
        var exp = expiration != null
                ? Instant.now().plus(DurationStyle.detectAndParse(expiration, ChronoUnit.DAYS))
                : null;
        var token = Token.create(null, password, description, exp);
        if (folder == null) {
            HashSet<ServiceAccount> sas = new HashSet<>(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts());
            // Each account whose name matches is swapped for a copy carrying the token; all others
            // pass through unchanged.
            var sas2 = sas.stream()
                    .map(_sa -> _sa.name().equals(name) ? _sa.withNewToken(token) : _sa)
                    .collect(Collectors.toSet());
            RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(sas2);
            RoleMatrixAuthorizationPlugin.getConfig().save();
        } else {
            // Looks up the folder's container again before writing; if it is not a
            // FolderProxyGroupContainer, nothing is stored and the exit status is 1.
            if (!(GroupContainerLocator.locate(folder) instanceof FolderProxyGroupContainer<?> fpgc)) {
                stderr.println("Not found");
                return 1;
            }
            fpgc.addOrReplaceServiceAccount(sa.withNewToken(token));
        }
        // The password comes from this run's Token.newPassword() and is printed next to the id;
        // the list command prints ids but no passwords.
        stdout.println(token.id() + " " + password);
        return 0;
    }
}
