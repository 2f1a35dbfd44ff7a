/*
 * Prints the tokens of one named service account, one line each, from the root configuration or
 * from a folder's container, after a VIEW check on Jenkins or that folder. An unknown account
 * gives exit status 1. Each line holds the token id, its expiration if set and its description if
 * set, but never a password.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Extension;
import hudson.cli.CLICommand;

import java.time.temporal.ChronoUnit;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerReference;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.kohsuke.args4j.Argument;

public final class ListServiceAccountTokensCommand extends CLICommand {
    @Argument(index = 0, required = true, usage = "root | path/to/folder")
    public GroupContainerReference container;

    @Argument(index = 1, metaVar = "NAME", required = true)
    public String name;

    @Extension
    public static ListServiceAccountTokensCommand make() {
        return ServiceAccount.enabled() ? new ListServiceAccountTokensCommand() : null;
    }

    @SuppressFBWarnings(
            value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
            justification = "Token fields are immutable")
    @Override
    protected int run() throws Exception {
        ServiceAccount sa;
        GroupContainer gc = container.get();
        if (gc instanceof RootProxyGroupContainer) {
            // Only VIEW is needed here, whereas the create and delete commands check MANAGE.
            Jenkins.get().checkPermission(Group.VIEW);
            sa = RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts().stream()
                    .filter(_sa -> _sa.name().equals(name)).findFirst().orElse(null);
        } else if (gc instanceof FolderProxyGroupContainer<?> fpgc) {
            ((AbstractFolder<?>) fpgc.getContainer()).checkPermission(Group.VIEW);
            sa = fpgc.getServiceAccount(name);
        } else {
            throw new IllegalArgumentException("Unsupported container: " + gc);
        }
        if (sa == null) {
            stderr.println("Not found");
            return 1;
        }
        // Lines follow the order of sa.tokens(); an account with no tokens prints nothing and
        // still returns 0.
        for (Token token : sa.tokens()) {
            stdout.print(token.id());
            if (token.expiration() != null) {
                // The expiration is cut to whole seconds and then written in Instant's ISO-8601
                // form.
                stdout.print(" " + token.expiration().truncatedTo(ChronoUnit.SECONDS));
            }
            if (token.description() != null) {
                // Fields are space separated and absent ones are skipped, so a two-field line may
                // hold either an expiration or a description, and a description containing spaces
                // runs to the end of the line.
                stdout.print(" " + token.description());
            }
            stdout.println();
        }
        return 0;
    }

    public String getShortDescription() {
        return "Lists tokens for a service account";
    }
}
