/*
 * Exposes one service account, at the root or inside a folder, as an assignee that the
 * authorization UI and remote API can show, link to and match against permission sids. The
 * optional folder full name and the account snapshot are fixed at construction, and the id,
 * display name and URL all derive from them. Read methods gate token visibility on Group.VIEW in
 * that scope. The two POST endpoints check permissions first, then write a changed copy of the
 * account back to either the root configuration, which is saved, or the folder's group container.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Util;
import hudson.model.Api;
import hudson.model.Failure;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.assignees.AbstractAssignee;
import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.groups.GroupMemberType;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import net.sf.json.JSONObject;

import org.jenkinsci.remoting.util.DurationStyle;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.DoNotUse;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.json.JsonHttpResponse;
import org.kohsuke.stapler.verb.POST;

/**
 * An {@link AbstractAssignee} representing a {@link ServiceAccount}.
 * <p>
 * The assignee ID is {@code $folder/$name} or {@code $name} if at the root level.
 */
@ExportedBean
public class ServiceAccountAssignee extends AbstractAssignee {

    /**
     * The full name of the folder where the service account is defined, if applicable.
     */
    @CheckForNull
    private final String folder;

    /**
     * Snapshot taken when this object was built; updates start from the stored accounts instead,
     * matched by this snapshot's name.
     */
    private final ServiceAccount sa;

    public ServiceAccountAssignee(@CheckForNull String folder, ServiceAccount sa) {
        super(GroupMemberType.SERVICE_ACCOUNT);
        this.folder = folder;
        this.sa = sa;
    }

    @Override
    public String getId() {
        // For folder "team/app" and account "ci" the id is "team/app/ci"; at the root it is just
        // "ci".
        return (folder != null) ? folder + "/" + sa.name() : sa.name();
    }

    @Override
    public String getDescription() {
        return "Service Account";
    }

    @Override
    @Exported
    public String getFullName() {
        return getId();
    }

    @Override
    public String toString() {
        return "ServiceAccountAssignee:" + getId();
    }

    @Override
    public String getImage() {
        return "symbol-computer";
    }

    @Override
    @Exported
    public String getUrl() {
        // Util.rawEncode escapes each name so that spaces and similar characters stay valid in the
        // path. At the root, the link hangs off the root action's URL name and is null when that
        // is null. In a folder, each path segment becomes a job/ prefix: folder "team/app" with
        // account "ci" gives "job/team/job/app/serviceAccounts/ci/", a path relative to the
        // context root.
        var saRel = "/" + Util.rawEncode(sa.name()) + "/";
        if (folder == null) {
            var rootUrl = ServiceAccountRootAction.get().getUrlName();
            return rootUrl != null ? rootUrl + saRel : null;
        } else {
            // Relative path based on encoded folder URL:
            return Arrays.asList(folder.split("/")).stream()
                    .map(p -> "job/" + Util.rawEncode(p) + "/")
                    .collect(Collectors.joining()) + "serviceAccounts" + saRel;
        }
    }

    @Override
    public boolean isMatch(String sid) {
        // Exact, case-sensitive comparison with the full id, so a root account "ci" does not match
        // the sid "team/ci".
        return getId().equals(sid);
    }

    @Override
    public String getDisplayName() {
        // Display only: "team/app/ci" shows as "team » app » ci".
        return getId().replace("/", " » ");
    }

    @Override
    public Object getTarget() {
        return this;
    }

    @Exported(skipNull = true)
    @Restricted(DoNotUse.class)
    public List<Token> getTokens() {
        // With skipNull, returning null hides the tokens from the exported API for callers without
        // Group.VIEW in the account's scope; a folder that no longer exists answers 404 instead.
        if (folder == null) {
            if (!Jenkins.get().hasPermission(Group.VIEW)) {
                return null;
            }
        } else {
            var folderItem = Jenkins.get().getItemByFullName(folder, AbstractFolder.class);
            if (folderItem == null) {
                throw HttpResponses.notFound();
            }
            if (!folderItem.hasPermission(Group.VIEW)) {
                return null;
            }
        }
        return sa.tokens();
    }

    @Restricted(DoNotUse.class)
    public boolean canConfigure() {
        if (folder == null) {
            // Root accounts need Group.MANAGE on Jenkins and folder accounts need it on the
            // folder; a missing folder counts as no permission.
            return Jenkins.get().hasPermission(Group.MANAGE);
        }
        var folderItem = Jenkins.get().getItemByFullName(folder, AbstractFolder.class);
        return folderItem != null && folderItem.hasPermission(Group.MANAGE);
    }

    @Restricted(DoNotUse.class)
    public boolean canViewConfiguration() {
        if (folder == null) {
            return Jenkins.get().hasPermission(Group.VIEW);
        }
        var folderItem = Jenkins.get().getItemByFullName(folder, AbstractFolder.class);
        return folderItem != null && folderItem.hasPermission(Group.VIEW);
    }

    public ServiceAccount getServiceAccount() {
        return sa;
    }

    @Restricted(DoNotUse.class)
    @CheckForNull
    public Instant getTokenLastUsed(Token token) {
        // Last use is tracked per token id and scope, with null standing for the root scope.
        var f = (folder == null) ? null : Jenkins.get().getItemByFullName(folder, AbstractFolder.class);
        return LastUsedTracker.getLastUsed(token.id(), f);
    }

    @Restricted(DoNotUse.class)
    public String formatLastUsed(Instant t) {
        // Because the difference is absolute, a time after now still formats as a positive span.
        return Util.getTimeSpanString(Math.abs(t.toEpochMilli() - Instant.now().toEpochMilli()));
    }

    public final Api getApi() {
        return new Api(this);
    }

    @Restricted(DoNotUse.class)
    public boolean canCreateToken() {
        // Both checks are needed: the token permission on Jenkins itself, plus manage rights where
        // the account lives.
        return Jenkins.get().hasPermission(Group.CREATE_TOKEN) && canConfigure();
    }

    @POST
    public HttpResponse doCreateToken(@QueryParameter String description, @QueryParameter String expiration, @QueryParameter boolean interactive) throws IOException {
        // Every permission check runs before anything is parsed or stored, so a refused request
        // changes nothing.
        Jenkins.get().checkPermission(Group.CREATE_TOKEN);
        AbstractFolder<?> folderItem;
        if (folder == null) {
            Jenkins.get().checkPermission(Group.MANAGE);
            folderItem = null;
        } else {
            folderItem = Jenkins.get().getItemByFullName(folder, AbstractFolder.class);
            if (folderItem == null) {
                throw new Failure("No such folder: " + folder);
            }
            folderItem.checkPermission(Group.MANAGE);
        }
        expiration = Util.fixEmptyAndTrim(expiration);
        description = Util.fixEmptyAndTrim(description);
        Instant now = Instant.now();
        // Blank fields become null, which means no description or no expiry. A bare number is read
        // as days, so "30" expires thirty days from now.
        Instant exp = expiration != null ? now.plus(DurationStyle.detectAndParse(expiration, ChronoUnit.DAYS)) : null;
        String password = Token.newPassword();
        Token token = Token.create(null, password, description, exp);
        if (folderItem == null) {
            var accounts = new HashSet<>(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts());
            // The root set is rebuilt with only the account of the same name swapped for its
            // updated copy. It is then stored and saved, so the live configuration changes only at
            // setServiceAccounts.
            var updated = accounts.stream()
                    .map(candidate -> candidate.name().equals(this.sa.name()) ?
                            candidate.withNewToken(token) :
                            candidate)
                    .collect(Collectors.toSet());
            RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(updated);
            RoleMatrixAuthorizationPlugin.getConfig().save();
        } else {
            if (!(GroupContainerLocator.locate(folderItem) instanceof FolderProxyGroupContainer<?> fpgc)) {
                throw new Failure("No such folder: " + folder);
            }
            // Starting from the currently stored account, not the snapshot, keeps any tokens added
            // since this assignee was built.
            ServiceAccount existing = fpgc.getServiceAccount(this.sa.name());
            if (existing == null) {
                throw new Failure("No such service account: " + this.sa.name());
            }
            fpgc.addOrReplaceServiceAccount(existing.withNewToken(token));
        }
        if (interactive) {
            // The plain password goes back to the caller here, either into the tokenCreated view
            // or as JSON with the token id and HTTP 201.
            return HttpResponses.forwardToView(this, "tokenCreated").with("password", password);
        } else {
            return new JsonHttpResponse(new JSONObject().
                    accumulate("id", token.id()).
                    accumulate("password", password), HttpURLConnection.HTTP_CREATED);
        }
    }

    @POST
    public HttpResponse doDeleteToken(@QueryParameter String id, @QueryParameter boolean interactive) throws IOException {
        // Deletion needs only Group.MANAGE in the account's scope, not the token creation
        // permission.
        AbstractFolder<?> folderItem;
        if (folder == null) {
            Jenkins.get().checkPermission(Group.MANAGE);
            folderItem = null;
        } else {
            folderItem = Jenkins.get().getItemByFullName(folder, AbstractFolder.class);
            if (folderItem == null) {
                throw new Failure("No such folder: " + folder);
            }
            folderItem.checkPermission(Group.MANAGE);
        }
        // This is the same copy-and-replace update as creation; an unknown id leaves the account's
        // tokens as they were, but the configuration is still saved.
        if (folderItem == null) {
            var accounts = new HashSet<>(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts());
            var updated = accounts.stream()
                    .map(candidate -> candidate.name().equals(this.sa.name()) ?
                            candidate.withoutToken(id) :
                            candidate)
                    .collect(Collectors.toSet());
            RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(updated);
            RoleMatrixAuthorizationPlugin.getConfig().save();
        } else {
            if (!(GroupContainerLocator.locate(folderItem) instanceof FolderProxyGroupContainer<?> fpgc)) {
                throw new Failure("No such folder: " + folder);
            }
            ServiceAccount existing = fpgc.getServiceAccount(this.sa.name());
            if (existing == null) {
                throw new Failure("No such service account: " + this.sa.name());
            }
            fpgc.addOrReplaceServiceAccount(existing.withoutToken(id));
        }
        if (interactive) {
            // Browser callers return to this account's page, and API callers get 204 with no body.
            return HttpResponses.redirectToDot();
        } else {
            return HttpResponses.status(HttpURLConnection.HTTP_NO_CONTENT);
        }
    }


}
