/*
 * Removes one token, given by id, from a named service account in the root configuration or in a
 * folder's container, after a MANAGE check on Jenkins or that folder. The account is found first,
 * and a missing account gives exit status 1. The copy from withoutToken(id) then replaces the
 * stored account: at root by rebuilding and saving the set, in a folder through
 * addOrReplaceServiceAccount.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.Extension;
import hudson.cli.CLICommand;
import hudson.model.Failure;

import java.util.HashSet;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupContainerReference;
import nectar.plugins.rbac.groups.RootProxyGroupContainer;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.kohsuke.args4j.Argument;

public final class DeleteServiceAccountTokenCommand extends CLICommand {
    @Argument(index = 0, required = true, usage = "root | path/to/folder")
    public GroupContainerReference container;

    @Argument(index = 1, metaVar = "NAME", required = true)
    public String name;

    /**
     * The token id as printed by the create and list token commands.
     */
    @Argument(index = 2, metaVar = "ID", required = true)
    public String id;

    @Extension
    public static DeleteServiceAccountTokenCommand make() {
        return ServiceAccount.enabled() ? new DeleteServiceAccountTokenCommand() : null;
    }

    public String getShortDescription() {
        return "Deletes a token from a service account";
    }

    @Override
    protected int run() throws Exception {
        AbstractFolder<?> folder;
        ServiceAccount sa;
        GroupContainer gc = container.get();
        if (gc instanceof RootProxyGroupContainer) {
            Jenkins.get().checkPermission(Group.MANAGE);
            // A null folder selects the root write path below.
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
        if (folder == null) {
            HashSet<ServiceAccount> sas = new HashSet<>(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts());
            // Maps each same-named account to its copy without the token, leaves the rest
            // unchanged, then saves the new set.
            var sas2 = sas.stream()
                    .map(_sa -> _sa.name().equals(name) ? _sa.withoutToken(id) : _sa)
                    .collect(Collectors.toSet());
            RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(sas2);
            RoleMatrixAuthorizationPlugin.getConfig().save();
        } else {
            if (!(GroupContainerLocator.locate(folder) instanceof FolderProxyGroupContainer<?> fpgc)) {
                // Unlike a missing account, which returns 1, a folder whose container can no
                // longer be located raises Failure.
                throw new Failure("No such folder: " + folder);
            }
            // sa comes from the earlier lookup, so the replacement is built from the account as it
            // was read at that point.
            fpgc.addOrReplaceServiceAccount(sa.withoutToken(id));
        }
        return 0;
    }
}
