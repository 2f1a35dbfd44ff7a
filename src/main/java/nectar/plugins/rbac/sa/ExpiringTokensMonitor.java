/*
 * Administrative monitor that reports service accounts holding at least one token due to expire
 * within a configurable window. getAffectedServiceAccounts scans the root configuration and then
 * every folder whose container is a FolderProxyGroupContainer. It tags each hit with the folder's
 * full name, or with null for root. isActivated recomputes that full list on every call.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.Extension;
import hudson.model.AdministrativeMonitor;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.util.SystemProperties;

import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

@Extension
public final class ExpiringTokensMonitor extends AdministrativeMonitor {
    /**
     * The window is read from the system property named after this class plus ".expirationTime",
     * with days as the unit for a bare number, and defaults to seven days.
     */
    private static final Duration EXPIRATION_TIME = SystemProperties.getDuration(
            ExpiringTokensMonitor.class.getName() + ".expirationTime", ChronoUnit.DAYS, Duration.ofDays(7));

    @Override
    public String getDisplayName() {
        return "Expiring service account tokens";
    }

    @Override
    public boolean isActivated() {
        return ServiceAccount.enabled() && !getAffectedServiceAccounts().isEmpty();
    }

    @Restricted(NoExternalUse.class)
    public List<ServiceAccountAssignee> getAffectedServiceAccounts() {
        var sas = new ArrayList<ServiceAccountAssignee>();
        for (ServiceAccount sa : RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts()) {
            if (affected(sa)) {
                sas.add(new ServiceAccountAssignee(null, sa));
            }
        }
        for (AbstractFolder<?> folder : Jenkins.get().allItems(AbstractFolder.class)) {
            if (GroupContainerLocator.locate(folder) instanceof FolderProxyGroupContainer<?> fpgc) {
                for (ServiceAccount sa : fpgc.getServiceAccounts()) {
                    if (affected(sa)) {
                        sas.add(new ServiceAccountAssignee(folder.getFullName(), sa));
                    }
                }
            }
        }
        return sas;
    }

    private static boolean affected(ServiceAccount sa) {
        // An account counts if any one of its tokens counts.
        return sa.tokens().stream().anyMatch(ExpiringTokensMonitor::affected);
    }

    /**
     * True only for a token whose expiration lies strictly between now and now plus the window.
     * With seven days, a token expiring in three days counts, while one already past or ten days
     * away does not, and a token with no expiration never counts.
     */
    private static boolean affected(Token t) {
        var expiration = t.expiration();
        if (expiration == null) {
            return false;
        }
        var now = Instant.now();
        return expiration.isAfter(now)
                && expiration.isBefore(now.plus(EXPIRATION_TIME));
    }
}
