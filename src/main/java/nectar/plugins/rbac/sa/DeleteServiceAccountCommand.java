/*
 * Removes a service account by name from the root configuration or from a folder's container,
 * after a MANAGE check on Jenkins or that folder. An unknown name gives exit status 1, and other
 * container kinds throw IllegalArgumentException.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.Extension;
import hudson.cli.CLICommand;

import java.util.HashSet;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerReference;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.kohsuke.args4j.Argument;

public final class DeleteServiceAccountCommand extends CLICommand {
    @Argument(index = 0, required = true, usage = "root | path/to/folder")
    public GroupContainerReference container;

    @Argument(index = 1, metaVar = "NAME", required = true)
    public String name;

    @Extension
    public static DeleteServiceAccountCommand make() {
        // Returns null rather than a command when ServiceAccount.enabled() is false.
        return ServiceAccount.enabled() ? new DeleteServiceAccountCommand() : null;
    }

    public String getShortDescription() {
        return "Deletes a service account";
    }

    @Override
    protected int run() throws Exception {
        GroupContainer gc = container.get();
        if (gc instanceof RootProxyGroupContainer) {
            Jenkins.get().checkPermission(Group.MANAGE);
            // Works on a copy so the removal can be made before the set is written back whole.
            HashSet<ServiceAccount> sas = new HashSet<>(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts());
            // removeIf returns false when no account matched, which is reported as not found; if
            // several accounts share the name, all of them are removed.
            if (!sas.removeIf(sa -> sa.name().equals(name))) {
                stderr.println("Not found");
                return 1;
            }
            RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(sas);
            // Persists the configuration after the reduced set is installed.
            RoleMatrixAuthorizationPlugin.getConfig().save();
        } else if (gc instanceof FolderProxyGroupContainer<?> fpgc) {
            ((AbstractFolder<?>) fpgc.getContainer()).checkPermission(Group.MANAGE);
            // The existence check comes before deleteServiceAccount so that a missing name is
            // reported with exit status 1.
            if (fpgc.getServiceAccount(name) == null) {
                stderr.println("Not found");
                return 1;
            }
            fpgc.deleteServiceAccount(name);
        } else {
            throw new IllegalArgumentException("Unsupported container: " + gc);
        }
        return 0;
    }
}
