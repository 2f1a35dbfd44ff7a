/*
 * Creates a service account with no tokens, either in the root configuration held by
 * RoleMatrixAuthorizationPlugin or in a folder's FolderProxyGroupContainer, depending on the
 * container argument. After a MANAGE permission check on Jenkins or on the folder, a name already
 * in use gives exit status 1, and any other container kind throws IllegalArgumentException.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.Extension;
import hudson.cli.CLICommand;

import java.util.HashSet;
import java.util.List;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerReference;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.kohsuke.args4j.Argument;

public final class CreateServiceAccountCommand extends CLICommand {
    /**
     * Resolved by container.get() in run(); only the root proxy and folder proxy kinds are
     * accepted there.
     */
    @Argument(index = 0, required = true, usage = "root | path/to/folder")
    public GroupContainerReference container;

    @Argument(index = 1, metaVar = "NAME", required = true)
    public String name;

    @Extension
    public static CreateServiceAccountCommand make() {
        // Returns null instead of a command when ServiceAccount.enabled() is false.
        return ServiceAccount.enabled() ? new CreateServiceAccountCommand() : null;
    }

    public String getShortDescription() {
        return "Creates a service account";
    }

    @Override
    protected int run() throws Exception {
        GroupContainer gc = container.get();
        if (gc instanceof RootProxyGroupContainer) {
            // Checked before the lookup, so a caller without MANAGE gets the permission error
            // rather than an "Already exists" answer.
            Jenkins.get().checkPermission(Group.MANAGE);
            // Copies the configured accounts into a new set so the addition can be made before the
            // whole set is handed back through setServiceAccounts.
            HashSet<ServiceAccount> sas = new HashSet<>(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts());
            // This name comparison is what keeps names unique; add on the set only skips an object
            // equal to one already present.
            if (sas.stream().anyMatch(sa -> sa.name().equals(name))) {
                stderr.println("Already exists");
                return 1;
            }
            var sa = new ServiceAccount(name, List.of());
            sas.add(sa);
            RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(sas);
            // save() runs after the set is replaced so the stored configuration includes the new
            // account.
            RoleMatrixAuthorizationPlugin.getConfig().save();
        } else if (gc instanceof FolderProxyGroupContainer<?> fpgc) {
            AbstractFolder<?> folder = (AbstractFolder<?>) fpgc.getContainer();
            folder.checkPermission(Group.MANAGE);
            var sa = new ServiceAccount(name, List.of());
            if (fpgc.getServiceAccount(name) != null) {
                stderr.println("Already exists");
                return 1;
            }
            fpgc.addOrReplaceServiceAccount(sa);
        } else {
            throw new IllegalArgumentException("Unsupported container: " + gc);
        }
        return 0;
    }
}
