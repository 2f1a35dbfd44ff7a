/*
 * Tests ExpiringTokensMonitor, which is activated when any service account, at the root or in a
 * folder, has a token that expires within a time window. account builds tokens that expire a given
 * duration from now, or never when the duration is null. The tests then read isActivated and the
 * IDs of the affected accounts as admin. They show 3 days inside the window, 8 days outside it,
 * and expired or never-expiring tokens as not counted.
 */
package nectar.plugins.rbac.sa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.ExtensionList;
import hudson.security.ACLContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.junit.jupiter.api.Test;

/**
 * Tests of the expiring-token monitor against root and folder accounts.
 */
class ExpiringTokensMonitorTest extends JenkinsTestCase {

    /**
     * One token per duration: a null duration gives a token with no expiration, and any other
     * gives an expiration of now plus the duration, so a negative duration gives a token that has
     * already expired.
     */
    private static ServiceAccount account(String name, Duration... expiresIn) {
        return new ServiceAccount(name, Arrays.stream(expiresIn)
                .map(d -> Token.create(null, "pw", null, d == null ? null : Instant.now().plus(d))).toList());
    }

    /**
     * The IDs of the affected accounts, in the order the monitor returns them.
     */
    private List<String> affected(ExpiringTokensMonitor monitor) {
        return monitor.getAffectedServiceAccounts().stream().map(ServiceAccountAssignee::getId).toList();
    }

    /** A root token expiring within 7 days activates the monitor, which lists its account. */
    @Test
    void rootTokenExpiringSoonActivatesMonitor() throws Exception {
        // The registered monitor extension.
        ExpiringTokensMonitor monitor = ExtensionList.lookup(ExpiringTokensMonitor.class).get(0);
        RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(Set.of(account("bot", Duration.ofDays(3))));
        try (ACLContext ctx = as("admin")) {
            assertTrue(monitor.isActivated());
            assertEquals(List.of("bot"), affected(monitor));
        }
    }

    /** Expired, far and never-expiring tokens do not count; a nested folder's account does. */
    @Test
    void onlyTokensExpiringWithinWindowCountAtRootAndInFolders() throws Exception {
        ExpiringTokensMonitor monitor = ExtensionList.lookup(ExpiringTokensMonitor.class).get(0);
        RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(Set.of(
                account("expired", Duration.ofDays(-1)), account("far", Duration.ofDays(8)), account("never", (Duration) null)));
        var fpgc = (FolderProxyGroupContainer<?>) GroupContainerLocator.locate(folder("A/B"));
        try (ACLContext ctx = as("admin")) {
            assertFalse(monitor.isActivated());
            assertEquals(List.of(), affected(monitor));
            // One of f's two tokens expires within an hour, which is enough to list the account
            // even though the other is 30 days out.
            fpgc.addOrReplaceServiceAccount(account("f", Duration.ofDays(30), Duration.ofHours(1)));
            assertTrue(monitor.isActivated());
            // A folder account is listed by its folder path and name, "A/B/f".
            assertEquals(List.of("A/B/f"), affected(monitor));
        }
    }
}
