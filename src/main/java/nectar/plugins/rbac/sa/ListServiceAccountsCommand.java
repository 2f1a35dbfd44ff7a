/*
 * Prints the names of the service accounts in the root configuration or in a folder's container,
 * one per line, after a VIEW check on Jenkins or that folder; any other container kind throws
 * IllegalArgumentException.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.Extension;
import hudson.cli.CLICommand;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerReference;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.kohsuke.args4j.Argument;

public final class ListServiceAccountsCommand extends CLICommand {
    @Argument(index = 0, required = true, usage = "root | path/to/folder")
    public GroupContainerReference container;

    @Extension
    public static ListServiceAccountsCommand make() {
        // Returns null rather than a command when ServiceAccount.enabled() is false.
        return ServiceAccount.enabled() ? new ListServiceAccountsCommand() : null;
    }

    public String getShortDescription() {
        return "Lists service accounts";
    }

    @Override
    protected int run() throws Exception {
        GroupContainer gc = container.get();
        if (gc instanceof RootProxyGroupContainer) {
            // VIEW is enough for listing names; an empty set prints nothing and still exits with
            // 0.
            Jenkins.get().checkPermission(Group.VIEW);
            for (ServiceAccount sa : RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts()) {
                stdout.println(sa.name());
            }
            return 0;
        }
        if (gc instanceof FolderProxyGroupContainer<?> fpgc) {
            ((AbstractFolder<?>) fpgc.getContainer()).checkPermission(Group.VIEW);
            // Names come only from the folder's own container, not from the root configuration.
            for (ServiceAccount sa : fpgc.getServiceAccounts()) {
                stdout.println(sa.name());
            }
            return 0;
        }
        throw new IllegalArgumentException("Unsupported container: " + gc);
    }
}
