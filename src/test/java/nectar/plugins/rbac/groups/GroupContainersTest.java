/*
 * Tests how group containers at the root and in folders save, load, name and guard their groups.
 * The first test adds groups and role filters as SYSTEM and checks the XML files in the home. It
 * then restarts over the same home and compares what loads back. The second sets up creator and
 * deleter roles as SYSTEM, then checks addGroup and deleteGroup while acting as alice and as bob.
 */
package nectar.plugins.rbac.groups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Failure;
import hudson.security.ACLContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.Group.RoleAssignment;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class GroupContainersTest extends JenkinsTestCase {

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** Groups and role filters added at the root and in a folder are saved to their files and load back after a restart. */
    @Test
    void groupsAndFiltersSavedAndLoadedBack() throws IOException {
        // One pinned assignment at offset 1 is shared by both groups, so each reload compares
        // against the same list.
        List<RoleAssignment> roles = List.of(new RoleAssignment("authenticated", false, 1));
        try (ACLContext ctx = asSystem()) {
            GroupContainer<?> root = GroupContainerLocator.locate(j);
            Group ops = new Group(null, "ops", "d", roles, List.of("alice"), List.of("devs"));
            root.addGroup(ops);
            root.setRoleFilters(Set.of("anonymous"));
            // The root is saved explicitly; A's file below is written without a save call, through
            // addGroup or setRoleFilters.
            root.save();
            // Lookup ignores case: OPS finds ops, and addGroup has set the group's parent to the
            // root.
            assertSame(ops, root.lookupGroup("OPS"));
            assertSame(root, ops.getParent());
            GroupContainer<?> a = GroupContainerLocator.locate(folder("A"));
            a.addGroup(new Group(null, "team-a", null, roles, List.of("bob"), List.of()));
            a.setRoleFilters(Set.of("authenticated"));
            // A group in folder A is not found from the root container.
            assertNull(root.lookupGroup("team-a"));
        }
        // Root groups go to nectar-rbac.xml in the home, and folder A's to nectar-rbac-groups.xml
        // in its job directory.
        String rootXml = read(new File(home, "nectar-rbac.xml"));
        assertTrue(rootXml.contains("ops") && rootXml.contains("alice"), rootXml);
        String folderXml = read(new File(home, "jobs/A/nectar-rbac-groups.xml"));
        assertTrue(folderXml.contains("team-a") && folderXml.contains("authenticated"), folderXml);

        // Everything checked below comes from the files, since Jenkins is booted again over the
        // same home.
        restart();
        try (ACLContext ctx = asSystem()) {
            GroupContainer<?> root = GroupContainerLocator.locate(j);
            Group ops = root.lookupGroup("ops");
            assertSame(root, ops.getParent());
            assertEquals(roles, ops.getRoleAssignments());
            assertEquals(List.of("alice"), ops.getUsers());
            assertEquals(List.of("devs"), ops.getGroups());
            assertEquals(Set.of("anonymous"), root.getRoleFilters());
            GroupContainer<?> a = GroupContainerLocator.locate(folder("A"));
            Group teamA = a.lookupGroup("team-a");
            assertSame(a, teamA.getParent());
            assertEquals(roles, teamA.getRoleAssignments());
            assertEquals(List.of("bob"), teamA.getUsers());
            assertEquals(Set.of("authenticated"), a.getRoleFilters());
            // B never had a group, so its container loads empty.
            assertTrue(GroupContainerLocator.locate(folder("A/B")).getGroups().isEmpty());
        }
    }

    /** A name already there (any case) is refused with a Failure; adding needs Group.CREATE, deleting Group.DELETE. */
    @Test
    void duplicateNamesAndPermissions() throws IOException {
        try (ACLContext ctx = asSystem()) {
            RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
            // Group.CREATE goes to creator (alice) and Group.DELETE to deleter (bob).
            config.setRolesByPermissionIdMap(Map.of(Jenkins.ADMINISTER.getId(), Set.of("admin-role"),
                    Group.CREATE.getId(), Set.of("creator"), Group.DELETE.getId(), Set.of("deleter")));
            config.save();
            GroupContainerLocator.locate(j).addGroup(new Group(null, "creators", null,
                    List.of(new RoleAssignment("creator")), List.of("alice"), List.of()));
            GroupContainerLocator.locate(j).addGroup(new Group(null, "deleters", null,
                    List.of(new RoleAssignment("deleter")), List.of("bob"), List.of()));
        }
        GroupContainer<?> a = GroupContainerLocator.locate(j);
        Group x = new Group("team-x");
        try (ACLContext ctx = as("bob")) {
            // bob holds only Group.DELETE, so adding is refused.
            assertThrows(AccessDeniedException.class, () -> a.addGroup(x));
        }
        try (ACLContext ctx = as("alice")) {
            a.addGroup(x);
            // A name differing only in case is refused with Failure.
            assertThrows(Failure.class, () -> a.addGroup(new Group("TEAM-X")));
            // The three groups are creators, deleters and team-x; the refused TEAM-X was not
            // added.
            assertEquals(3, a.getGroups().size());
            // alice lacks Group.DELETE.
            assertThrows(AccessDeniedException.class, () -> a.deleteGroup(x));
        }
        try (ACLContext ctx = as("bob")) {
            a.deleteGroup(x);
        }
        assertNull(a.lookupGroup("team-x"));
        // Deletion leaves x's parent set to the root.
        assertSame(a, x.getParent());
        // The deletion is saved, since the file no longer holds team-x.
        assertFalse(read(new File(home, "nectar-rbac.xml")).contains("team-x"));
    }
}
