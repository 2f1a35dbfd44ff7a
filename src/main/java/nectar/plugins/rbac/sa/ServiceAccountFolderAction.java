/*
 * Adds a Service Accounts page to each folder while the feature is enabled, for listing, creating
 * and deleting the accounts held by that folder's group container. URL segments under
 * serviceAccounts resolve through getDynamic to a ServiceAccountAssignee, which serves the
 * per-account pages and token endpoints. Each change needs Group.MANAGE on the folder, and viewing
 * needs Group.VIEW. A folder whose group container is not a FolderProxyGroupContainer has no
 * accounts.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Action;
import hudson.model.Api;
import hudson.model.Failure;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import jenkins.model.TransientActionFactory;

import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainerLocator;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.DoNotUse;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.verb.POST;

/**
 * Action for a folder that is a parent of service accounts.
 */
@ExportedBean
public final class ServiceAccountFolderAction implements Action {

    @NonNull
    public final AbstractFolder<?> folder;

    private ServiceAccountFolderAction(AbstractFolder<?> folder) {
        this.folder = folder;
    }

    @Override
    public String getIconFileName() {
        return "symbol-computer";
    }

    @Override
    public String getDisplayName() {
        return "Service Accounts";
    }

    @Override
    public String getUrlName() {
        return "serviceAccounts";
    }

    public ServiceAccountAssignee getDynamic(String name) {
        // Stapler calls this for the next URL segment, so serviceAccounts/ci gives the assignee
        // for account "ci"; when no account is found it returns null, which Stapler answers with
        // 404.
        var sa = ServiceAccount.get(name, folder);
        return sa != null ? new ServiceAccountAssignee(folder.getFullName(), sa) : null;
    }

    @Exported(skipNull = true)
    @Restricted(DoNotUse.class)
    public List<ServiceAccountAssignee> getServiceAccounts() {
        // With skipNull, null hides the list from the exported API for callers without Group.VIEW;
        // a folder without a proxy container shows an empty list.
        if (!folder.hasPermission(Group.VIEW)) {
            return null;
        }
        return GroupContainerLocator.locate(folder) instanceof FolderProxyGroupContainer<?> fpgc ?
                fpgc.getServiceAccounts().stream().map(sa -> new ServiceAccountAssignee(folder.getFullName(), sa)).toList() :
                List.of();
    }

    public Api getApi() {
        return new Api(this);
    }

    @POST
    public HttpResponse doCreateServiceAccount(@QueryParameter String name, @QueryParameter boolean interactive) throws IOException {
        folder.checkPermission(Group.MANAGE);
        // Building the record first means a bad name throws IllegalArgumentException before the
        // container is touched.
        var sa = new ServiceAccount(name, List.of()); // validates name
        if (GroupContainerLocator.locate(folder) instanceof FolderProxyGroupContainer<?> fpgc) {
            // A name already present answers 409 before addOrReplaceServiceAccount is reached.
            if (fpgc.getServiceAccount(name) != null) {
                throw HttpResponses.error(HttpURLConnection.HTTP_CONFLICT, "already exists");
            }
            fpgc.addOrReplaceServiceAccount(sa);
            if (interactive) {
                // The assignee URL for a folder is relative to the context, for example
                // job/team/serviceAccounts/ci/, so it is resolved against the context path.
                return HttpResponses.redirectViaContextPath(new ServiceAccountAssignee(folder.getFullName(), sa).getUrl());
            } else {
                return HttpResponses.status(HttpURLConnection.HTTP_CREATED);
            }
        } else {
            throw new Failure("No such folder: " + folder);
        }
    }

    @POST
    public HttpResponse doDeleteServiceAccount(@QueryParameter String name, @QueryParameter boolean interactive) throws IOException {
        folder.checkPermission(Group.MANAGE);
        // Unlike creation, a folder without a proxy container answers 404 here rather than a
        // Failure.
        if (GroupContainerLocator.locate(folder) instanceof FolderProxyGroupContainer<?> fpgc) {
            fpgc.deleteServiceAccount(name);
            if (interactive) {
                return HttpResponses.redirectViaContextPath(folder.getUrl() + "serviceAccounts/");
            } else {
                return HttpResponses.status(HttpURLConnection.HTTP_NO_CONTENT);
            }
        } else {
            throw HttpResponses.notFound();
        }
    }

    /**
     * See {@link ServiceAccountAssignee#canConfigure}.
     */
    @Restricted(DoNotUse.class)
    public boolean canConfigure() {
        return folder.hasPermission(Group.MANAGE);
    }

    @Restricted(DoNotUse.class)
    public boolean canViewConfiguration() {
        return folder.hasPermission(Group.VIEW);
    }

    @Restricted(DoNotUse.class)
    public void checkConfigure() {
        folder.checkPermission(Group.MANAGE);
    }

    @Extension
    public static final class Factory extends TransientActionFactory<AbstractFolder> {
        @Override
        public Class<? extends Action> actionType() {
            return ServiceAccountFolderAction.class;
        }

        @Override
        public Class<AbstractFolder> type() {
            return AbstractFolder.class;
        }

        @Override
        public Collection<? extends Action> createFor(AbstractFolder target) {
            // With the feature off, no action is attached, so the serviceAccounts URL does not
            // exist on any folder.
            if (!ServiceAccount.enabled()) {
                return Set.of();
            }
            return Set.of(new ServiceAccountFolderAction(target));
        }
    }
}
