/*
 * Tests the role assignments of a group through its web handlers: doGrantRole and doRevokeRole,
 * and doConfigSubmit, which also renames the group. setUp adds a root group that gives one user
 * one role, under a permission map that uses only the three group permissions. aliceViews then
 * reads alice's Group.VIEW at the root, in A and in A/B, so that a role's offset and inheritance
 * can be checked against what the ACL allows at each level. The tests also check that a user with
 * Group.MANAGE alone cannot change roles.
 */
package nectar.plugins.rbac.groups;

import static org.junit.jupiter.api.Assertions.*;

import hudson.model.Failure;
import hudson.security.ACLContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.security.access.AccessDeniedException;

/** The roles of a group, through the web handlers of {@link Group}. */
class GroupRolesTest extends JenkinsTestCase {

    /**
     * Redirect targets written by response(rec) during doConfigSubmit.
     */
    private final List<String> rec = new ArrayList<>();

    /** A root group with these users and roles, under a permission map of Group.VIEW, CONFIGURE and MANAGE only. */
    private void setUp(String name, String user, String role) throws Exception {
        // The whole map is replaced on each call, but every call sets the same map, so a second
        // setUp only adds its group.
        try (ACLContext ctx = asSystem()) {
            RoleMatrixAuthorizationPlugin.getConfig().setRolesByPermissionIdMap(Map.of(Group.VIEW.getId(), Set.of("viewer"),
                    Group.CONFIGURE.getId(), Set.of("configurer"), Group.MANAGE.getId(), Set.of("manager")));
            RootProxyGroupContainer.getInstance().addGroup(new Group(null, name, null, List.of(new Group.RoleAssignment(role)), List.of(user), null));
        }
    }

    /** Whether alice has Group.VIEW at the root, on A and on A/B. */
    private List<Boolean> aliceViews() {
        // Results come in the order root, A, A/B. For example, [false, true, false] means alice
        // may view only in A.
        return Stream.of(j.getACL(), folder("A").getACL(), folder("A/B").getACL())
                .map(acl -> acl.hasPermission2(auth("alice"), Group.VIEW)).toList();
    }

    /**
     * A one-element assignment list, in the form that getRoleAssignments returns.
     */
    private static List<Group.RoleAssignment> role(String role, boolean inherited, int offset) {
        return List.of(new Group.RoleAssignment(role, inherited, offset));
    }

    /** doGrantRole at {@code groups/g} stores the role pinned or inherited at its offset, as the ACL reads it; doRevokeRole drops it. */
    @Test
    void grantAndRevokeRole() throws Exception {
        // Group "cfg" gives bob the configurer role, which holds Group.CONFIGURE, so bob may grant
        // roles in g.
        setUp("cfg", "bob", "configurer");
        setUp("g", "alice", "none");
        try (ACLContext ctx = as("bob")) {
            Group g = GroupMembersTest.root("g");
            // Offset 1 pinned means one level below the root and not further down: alice views in
            // A only.
            g.doGrantRole("viewer", 1, false);
            // The new row is stored after the existing "none" row.
            assertEquals(role("viewer", false, 1), g.getRoleAssignments().subList(1, 2));
            assertEquals(List.of(false, true, false), aliceViews());
            // The role name is trimmed, and the same role at offset 1, now inherited, reaches A/B
            // too.
            g.doGrantRole(" viewer ", 1, true);
            assertEquals(List.of(false, true, true), aliceViews());
            // Offset 0, inherited, reaches every level.
            g.doGrantRole("viewer", 0, true);
            assertEquals(List.of(true, true, true), aliceViews());
            g.doRevokeRole("viewer");
            // Revoking "viewer" leaves only the "none" row, with its default of inherited at
            // offset 0.
            assertEquals(role("none", true, 0), g.getRoleAssignments());
            assertEquals(List.of(false, false, false), aliceViews());
        }
    }

    /** doGrantRole takes offsets 0 to 2 and a non-blank role; a bad one changes nothing. */
    @Test
    void grantBounds() throws Exception {
        setUp("cfg", "bob", "configurer");
        setUp("g", "alice", "viewer");
        try (ACLContext ctx = as("bob")) {
            Group g = GroupMembersTest.root("g");
            // Granting a role the group already holds replaces its row: the default inherited
            // viewer becomes pinned at offset 2.
            g.doGrantRole("viewer", 2, false);
            // Offsets outside 0 to 2 and blank role names throw IOException.
            for (Executable bad : List.<Executable>of(() -> g.doGrantRole("viewer", 3, true),
                    () -> g.doGrantRole("viewer", -1, true), () -> g.doGrantRole(" ", 0, true), () -> g.doRevokeRole(""))) {
                assertThrows(IOException.class, bad);
            }
            assertEquals(role("viewer", false, 2), g.getRoleAssignments());
        }
        // Pinned at offset 2, the role reaches A/B only: neither the root nor A.
        assertEquals(List.of(false, false, true), aliceViews());
    }

    /** doGrantRole, doRevokeRole and doConfigSubmit need Group.CONFIGURE; Group.MANAGE is not enough. */
    @Test
    void configureNeeded() throws Exception {
        // alice holds manager, and with it Group.MANAGE but not Group.CONFIGURE.
        setUp("g", "alice", "manager");
        JSONObject form = JSONObject.fromObject(Map.of("name", "h", "description", "d"));
        try (ACLContext ctx = as("alice")) {
            Group g = GroupMembersTest.root("g");
            // Member changes need only Group.MANAGE, so this call passes.
            g.doAddUser("bob");
            for (Executable denied : List.<Executable>of(() -> g.doGrantRole("viewer", 0, true),
                    () -> g.doRevokeRole("manager"), () -> g.doConfigSubmit(request(form, Map.of()), response(rec)))) {
                assertThrows(AccessDeniedException.class, denied);
            }
            // The denied calls left the roles and the name unchanged.
            assertEquals(role("manager", true, 0), g.getRoleAssignments());
            assertEquals("g", g.getName());
        }
    }

    /** doConfigSubmit sets name, description and role rows (offset, pinning), drops unknown roles, keeps the name when blank, refuses a bad one. */
    @Test
    void configSubmit() throws Exception {
        try (ACLContext ctx = asSystem()) {
            RootProxyGroupContainer.getInstance().addGroup(new Group("g"));
        }
        // Three rows: "authenticated" is assigned and pinned at offset 1; "ghost" is not a known
        // role; "anonymous" is not assigned. Name and description carry spaces that must be
        // trimmed.
        JSONObject rows = JSONObject.fromObject(Map.of("name", " team ", "description", " d ", "roles", List.of(
                Map.of("name", "authenticated", "assigned", true, "inheritable", false, "offset", "1"),
                Map.of("name", "ghost", "assigned", true, "inheritable", true, "offset", "0"),
                Map.of("name", "anonymous", "assigned", false, "inheritable", true, "offset", "0"))));
        // "roles" is a single object, not a list, with no offset. A blank name must keep "team"
        // and an empty description must clear it.
        JSONObject single = JSONObject.fromObject(Map.of("name", " ", "description", "", "roles",
                Map.of("name", "anonymous", "assigned", true, "inheritable", true)));
        try (ACLContext ctx = as("admin")) {
            Group g = GroupMembersTest.root("g");
            // The group is renamed to "team", and only the "authenticated" row is kept: "ghost" is
            // dropped as unknown and "anonymous" as unassigned.
            g.doConfigSubmit(request(rows, Map.of()), response(rec));
            assertSame(g, GroupMembersTest.root("team"));
            assertEquals("d", g.getDescription());
            assertEquals(role("authenticated", false, 1), g.getRoleAssignments());
            // The single row is read as a one-row list, and its missing offset is stored as 0.
            g.doConfigSubmit(request(single, Map.of()), response(rec));
            assertEquals("team", g.getName());
            assertNull(g.getDescription());
            assertEquals(role("anonymous", true, 0), g.getRoleAssignments());
            // A name containing "/" throws Failure and leaves the name as it was.
            assertThrows(Failure.class, () -> g.doConfigSubmit(request(JSONObject.fromObject(Map.of("name", "a/b")), Map.of()), response(rec)));
            assertEquals("team", g.getName());
        }
        // Each successful submit redirects to the renamed group relative to the old URL; the
        // refused submit writes nothing.
        assertEquals(List.of("redirect:../team/", "redirect:../team/"), rec);
        restart();
        // The roles from the last successful submit were saved and survive the restart.
        assertEquals(role("anonymous", true, 0), GroupMembersTest.root("team").getRoleAssignments());
    }
}
