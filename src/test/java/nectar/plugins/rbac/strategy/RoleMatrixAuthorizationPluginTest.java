/*
 * Tests the authorization plug-in's lifecycle and helpers: loading the configuration at start-up,
 * including a corrupt file, the permission-guarded reset, cached user and group look-ups with
 * their tracing log, the topSnapshot ranking, and the management link. Tests that check
 * persistence save and then restart, so values are read back from disk. Tracing is switched on and
 * off around PeriodicWorkImpl runs, and one log record is expected per run while it is on.
 */
package nectar.plugins.rbac.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.ManagementLink;
import hudson.security.ACLContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import launcher.Main;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.Group.RoleAssignment;
import nectar.plugins.rbac.groups.GroupContainer;
import nectar.plugins.rbac.groups.GroupContainerLocator;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

class RoleMatrixAuthorizationPluginTest extends JenkinsTestCase {

    /** The configuration loads at start-up; an unreadable one stops the start only while this strategy is in use. */
    @Test
    void configurationLoadsAtStartUp() throws Exception {
        RoleMatrixAuthorizationPlugin.getConfig().setRoles(Set.of("dev"));
        // Saved through the plug-in instance, so the restart below reads it back from disk.
        RoleMatrixAuthorizationPlugin.getInstance().save();
        restart();
        assertTrue(RoleMatrixAuthorizationPlugin.getConfig().getRoles().contains("dev"));
        // Shuts the running instance down before its file is replaced with unreadable XML.
        j.cleanUp();
        Files.writeString(new File(home, "nectar-rbac.xml").toPath(), "<garbage");
        // The boot fails with an IllegalStateException whose cause is a SecurityException.
        assertInstanceOf(SecurityException.class, assertThrows(IllegalStateException.class, () -> Main.boot(home)).getCause());
        // Cleans up the instance left by the failed boot before another is built on the same home.
        Jenkins.get().cleanUp();
        Jenkins other = new Jenkins(home); // another strategy in use: the start goes on
        other.getPluginManager().register("nectar-rbac", new RoleMatrixAuthorizationPlugin());
        other.runInitializers();
    }

    /** reset() needs Jenkins.ADMINISTER and clears the configuration and every folder's groups and filters, for good. */
    @Test
    void reset() throws Exception {
        RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
        // Gives the root configuration and folder A/B non-default state, so that reset has
        // something to clear.
        config.setRolesByPermissionIdMap(Map.of(Jenkins.ADMINISTER.getId(), Set.of("boss")));
        config.setRoleFilters(Set.of("boss"));
        config.setGroups(List.of(new Group(null, "bosses", null, List.of(new RoleAssignment("boss")), List.of("admin"), List.of())));
        config.save();
        GroupContainer<?> b = GroupContainerLocator.locate(folder("A/B"));
        b.setRoleFilters(Set.of("boss"));
        b.setGroups(List.of(new Group(b, "b-group")));
        b.save();
        try (ACLContext ctx = as("bob")) {
            // Refused for bob, who lacks ADMINISTER.
            assertThrows(AccessDeniedException.class, () -> RoleMatrixAuthorizationPlugin.getInstance().reset());
        }
        try (ACLContext ctx = as("admin")) {
            RoleMatrixAuthorizationPlugin.getInstance().reset();
        }
        // The restart shows that the cleared state was saved, not only changed in memory.
        restart();
        config = RoleMatrixAuthorizationPlugin.getConfig();
        // After reset, ADMINISTER goes to authenticated, and the roles are the two built-in ones.
        assertEquals(Map.of(Jenkins.ADMINISTER.getId(), Set.of("authenticated")), config.getRolesByPermissionIdMap());
        assertEquals(Set.of("authenticated", "anonymous"), config.getRoles());
        assertEquals(List.of(), config.getGroups());
        assertEquals(Set.of(), config.getRoleFilters());
        b = GroupContainerLocator.locate(folder("A/B"));
        assertEquals(List.of(), b.getGroups());
        assertEquals(Set.of(), b.getRoleFilters());
    }

    /** Cached user and group look-ups, counted while tracing; PeriodicWorkImpl logs the counts and the top ten. */
    @Test
    void cachedLookupsAndTracing() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        // Collects every record the plug-in's logger publishes.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                logged.add(r);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(RoleMatrixAuthorizationPlugin.class.getName());
        logger.addHandler(handler);
        RoleMatrixAuthorizationPlugin.PeriodicWorkImpl work = ExtensionList.lookup(RoleMatrixAuthorizationPlugin.PeriodicWorkImpl.class).get(0);
        try {
            RoleMatrixAuthorizationPlugin.enableLookupTracing();
            // Each name is asked for twice, yet the logged counts below show 1 per name.
            for (int i = 0; i < 2; i++) {
                assertEquals(Fuzzy.TRUE, RoleMatrixAuthorizationPlugin.getUserExists("alice"));
                assertEquals(Fuzzy.FALSE, RoleMatrixAuthorizationPlugin.getUserExists("nobody"));
                assertEquals("devs", RoleMatrixAuthorizationPlugin.getGroupDetails("devs").getName());
            }
            // The unknown group throws, and it still appears among the counted names.
            assertThrows(UsernameNotFoundException.class, () -> RoleMatrixAuthorizationPlugin.getGroupDetails("nogroup"));
            try (ACLContext ctx = as("bob")) {
                assertTrue(j.hasPermission(Jenkins.READ));
            }
            // One run while tracing is on gives exactly one record. Its parameters hold the counts
            // and the top-name maps, keyed by count as topSnapshot makes them.
            work.run();
            assertEquals(1, logged.size());
            assertEquals(List.of("1", "2", Map.of(1L, Set.of("devs", "nogroup")), "2", Map.of(1L, Set.of("alice", "nobody"))),
                    List.of(logged.get(0).getParameters()));
            RoleMatrixAuthorizationPlugin.disableLookupTracking();
            // With tracking off, the run logs nothing more.
            work.run();
            assertEquals(1, logged.size());
        } finally {
            logger.removeHandler(handler);
            // Turned off again in finally so tracing does not leak into other tests.
            RoleMatrixAuthorizationPlugin.disableLookupTracking();
        }
    }

    /** topSnapshot keeps the n highest counts, ties sharing a slot; a higher count evicts the lowest with all its names. */
    @Test
    void topSnapshot() {
        Map<String, AtomicLong> counts = new LinkedHashMap<>();
        // Each entry is "key=count": the first character is the name and everything after "=" is
        // the count.
        for (String entry : List.of("d=1", "f=1", "b=3", "a=5", "c=5", "e=2")) {
            counts.put(entry.substring(0, 1), new AtomicLong(Long.parseLong(entry.substring(2))));
        }
        // The counts are a=5, c=5, b=3, e=2, d=1 and f=1. With n=2, the two highest counts, 5 and
        // 3, are kept, so the tie at 5 puts three names into two slots.
        assertEquals(Map.of(3L, Set.of("b"), 5L, Set.of("a", "c")), RoleMatrixAuthorizationPlugin.topSnapshot(counts, 2));
        assertEquals(Map.of(), RoleMatrixAuthorizationPlugin.topSnapshot(counts, 0));
        // Zero slots or a null map both give an empty result.
        assertEquals(Map.of(), RoleMatrixAuthorizationPlugin.topSnapshot(null, 2));
    }

    /** The management link is registered, in the security category, and leads to the plug-in's manage page. */
    @Test
    void managementLink() {
        ManagementLink link = ExtensionList.lookup(ManagementLink.class).stream()
                .filter(RoleMatrixAuthorizationPlugin.ManagementLinkImpl.class::isInstance).findFirst().orElseThrow();
        assertEquals(ManagementLink.Category.SECURITY, link.getCategory());
        assertNotNull(link.getIconFileName());
        // The link's URL is absolute, built from the root URL.
        assertEquals(j.getRootUrl() + "plugin/nectar-rbac/manage", link.getUrlName());
    }
}
