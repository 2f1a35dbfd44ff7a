package nectar.plugins.rbac.sa;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.RootAction;

/**
 * Action at the Jenkins root that is the parent of the root {@link ServiceAccount}s, the way
 * {@link ServiceAccountFolderAction} is for a folder's.
 */
@Extension
public final class ServiceAccountRootAction implements RootAction {

    static ServiceAccountRootAction get() {
        // Assumes the extension is registered; an empty list throws IndexOutOfBoundsException.
        return ExtensionList.lookup(ServiceAccountRootAction.class).get(0);
    }

    /**
     * No link in the side panel; the accounts are reached through their URLs.
     */
    @Override
    public String getIconFileName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Service Accounts";
    }

    /**
     * While service accounts are disabled there is no URL, so none of them can be reached.
     */
    @Override
    @CheckForNull
    public String getUrlName() {
        // Depends on ServiceAccount.enabled() at each call, so turning the feature off hides
        // existing accounts at once.
        return ServiceAccount.enabled() ? "serviceAccounts" : null;
    }

    /**
     * Resolves URL segments under serviceAccounts/ to assignees; null gives a 404.
     */
    public ServiceAccountAssignee getDynamic(String name) {
        var sa = ServiceAccount.get(name);
        // An unknown name gives null, hence a 404; a new assignee wraps the account on each
        // request.
        return sa != null ? new ServiceAccountAssignee(null, sa) : null;
    }
}
