/*
 * Tests how group container ACLs answer permission checks on the root and on folders A and A/B of
 * the booted Jenkins. Each test first writes the map of roles by permission with grant. It then
 * adds groups that hold role assignments to containers through group, and asks can as a user, as
 * anonymous or as an Authentication. Answers are cached, so tests that change a container after an
 * answer has been computed call invalidate before asserting again.
 */
package nectar.plugins.rbac.groups;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.ExtensionList;
import hudson.model.Item;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.AccessControlled;
import hudson.security.Permission;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.Group.RoleAssignment;
import nectar.plugins.rbac.sa.ServiceAccount;
import nectar.plugins.rbac.sa.ServiceAccountAuthenticator;
import nectar.plugins.rbac.sa.Token;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationStrategyImpl;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.Authentication;

class GroupContainerACLTest extends JenkinsTestCase {

    /** Sets the permission map of the configuration (permission, roles, permission, roles, ...), saved unless told not to. */
    @SuppressWarnings("unchecked")
    private static void grant(boolean save, Object... pairs) throws IOException {
        // The map replaces the whole configured map, so each call drops the grants of the calls
        // before it; for example, grant(true, Group.CREATE, Set.of("r")) leaves only
        // Group.CREATE's id mapped, to r alone.
        Map<String, Set<String>> map = new HashMap<>();
        // Pairs must come in twos: an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a misplaced type throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(((Permission) pairs[i]).getId(), (Set<String>) pairs[i + 1]);
        }
        // The configuration is written as SYSTEM, so the write does not depend on which user the
        // calling test is acting as.
        try (ACLContext ctx = asSystem()) {
            RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
            config.setRolesByPermissionIdMap(map);
            // With save false the map changes in memory only; cacheDroppedOnSavesAndDeletion
            // relies on this to show that such a change leaves cached answers alone.
            if (save) {
                config.save();
            }
        }
    }

    /** Adds, as SYSTEM, a group with these users, groups and roles to the container of {@code where}. */
    private static Group group(Object where, String name, List<String> users, List<String> groups, RoleAssignment... roles) throws IOException {
        // The parent is passed as null; GroupContainersTest checks that getParent is the container
        // after addGroup.
        Group group = new Group(null, name, null, List.of(roles), users, groups);
        try (ACLContext ctx = asSystem()) {
            // The container of where must exist; the tests pass either the Jenkins instance j or a
            // folder.
            GroupContainerLocator.locate(where).addGroup(group);
        }
        return group;
    }

    /**
     * Per the assertions of propagationPinningAndOffsets, offset counts the levels below the
     * group's container at which the role starts to apply, and inherited decides whether it goes
     * on applying further down.
     */
    private static RoleAssignment role(String role, boolean inherited, int offset) {
        return new RoleAssignment(role, inherited, offset);
    }

    private boolean can(Object who, AccessControlled on, Permission p) {
        // A null who means anonymous, an Authentication is used as given, and anything else is a
        // users.txt name authenticated with itself as secret.
        Authentication a = who == null ? Jenkins.ANONYMOUS2 : who instanceof Authentication x ? x : auth((String) who);
        // The check runs with a as the current authentication, and the previous one is restored
        // when the context closes.
        try (ACLContext ctx = ACL.as2(a)) {
            return on.hasPermission(p);
        }
    }

    private static void invalidate() {
        // Runs the first registered cache-invalidation work at once instead of on its period, so
        // container changes reach the answers asserted next.
        ExtensionList.lookup(GroupContainerACL.InvalidateCachePeriodicWork.class).get(0).run();
    }

    /** A folder group's role gives its members the permissions it implies, in that folder and below only. */
    @Test
    void groupRoleGrantsInItsFolderAndBelow() throws IOException {
        // Permission.READ implies Item.READ, so reader gets it through the impliedBy walk;
        // admin-role belongs to no group here.
        grant(true, Jenkins.ADMINISTER, Set.of("admin-role"), Permission.READ, Set.of("reader"));
        group(folder("A"), "readers", List.of("alice"), List.of(), role("reader", true, 0));
        // The role is inherited from offset 0, so alice reads both A and A/B; the root, UPDATE and
        // bob, who is in no group, all get nothing.
        assertTrue(can("alice", folder("A"), Item.READ));
        assertTrue(can("alice", folder("A/B"), Item.READ));
        assertFalse(can("alice", j, Jenkins.READ));
        assertFalse(can("alice", folder("A"), Permission.UPDATE));
        assertFalse(can("bob", folder("A"), Item.READ));
    }

    /** A propagating role applies from its offset down, a pinned one only at its offset. */
    @Test
    void propagationPinningAndOffsets() throws IOException {
        grant(true, Group.CREATE, Set.of("pinned"), Group.DELETE, Set.of("deep"), Group.MANAGE, Set.of("lvl1"));
        // In A, pinned applies at A only, while deep starts one level down and so applies from A/B
        // on.
        group(folder("A"), "g", List.of("alice"), List.of(), role("pinned", false, 0), role("deep", true, 1));
        // A pinned role at offset 1 under the root applies at the level one below the root, which
        // is A, and nowhere else: false at j, true at A, false at A/B.
        group(j, "r", List.of("alice"), List.of(), role("lvl1", false, 1));
        assertTrue(can("alice", folder("A"), Group.CREATE));
        assertFalse(can("alice", folder("A/B"), Group.CREATE));
        assertFalse(can("alice", folder("A"), Group.DELETE));
        assertTrue(can("alice", folder("A/B"), Group.DELETE));
        assertFalse(can("alice", j, Group.MANAGE));
        assertTrue(can("alice", folder("A"), Group.MANAGE));
        assertFalse(can("alice", folder("A/B"), Group.MANAGE));
    }

    /** A folder's role filters hide roles given above it, implicit ones too, but not roles given in the folder. */
    @Test
    void roleFiltersHideRolesFromAbove() throws IOException {
        // authenticated is an implicit role, so Group.DELETE reaches every signed-in user without
        // any group.
        grant(true, Group.CREATE, Set.of("reader"), Group.DELETE, Set.of("authenticated"));
        group(j, "g", List.of("alice"), List.of(), role("reader", true, 0));
        try (ACLContext ctx = asSystem()) {
            // The filters are set on A/B only, so A still sees both roles given at the root.
            GroupContainerLocator.locate(folder("A/B")).setRoleFilters(Set.of("reader", "authenticated"));
        }
        invalidate();
        assertTrue(can("alice", folder("A"), Group.CREATE));
        assertTrue(can("alice", folder("A"), Group.DELETE));
        assertFalse(can("alice", folder("A/B"), Group.CREATE));
        assertFalse(can("alice", folder("A/B"), Group.DELETE));
        // A group in A/B itself brings reader back, since the filters only hide roles coming from
        // above.
        group(folder("A/B"), "local", List.of("alice"), List.of(), role("reader", true, 0));
        invalidate();
        assertTrue(can("alice", folder("A/B"), Group.CREATE));
    }

    /** Item.READ and DISCOVER on a folder also need them on every folder above; other permissions do not. */
    @Test
    void readNeedsReadOnFoldersAbove() throws IOException {
        grant(true, Permission.READ, Set.of("reader"), Group.CREATE, Set.of("creator"));
        // Both roles are held in A/B alone; A grants alice nothing yet.
        group(folder("A/B"), "g", List.of("alice"), List.of(), role("reader", true, 0), role("creator", true, 0));
        // READ and DISCOVER on A/B fail because A grants no read, while Group.CREATE has no such
        // rule.
        assertFalse(can("alice", folder("A/B"), Item.READ));
        assertFalse(can("alice", folder("A/B"), Item.DISCOVER));
        assertTrue(can("alice", folder("A/B"), Group.CREATE));
        // A pinned reader in A is enough: it gives read on A, and A/B's own group covers A/B.
        group(folder("A"), "g", List.of("alice"), List.of(), role("reader", false, 0));
        invalidate();
        assertTrue(can("alice", folder("A/B"), Item.READ));
    }

    /** A dangerous permission counts only when granted explicitly and with Jenkins.ADMINISTER. */
    @Test
    void dangerousPermissionNeedsAdminister() throws IOException {
        // Expected outcome: alice has RUN_SCRIPTS but not ADMINISTER, so false. admin has
        // ADMINISTER but no explicit RUN_SCRIPTS, so false even though ADMINISTER implies it. bob
        // holds both, so true.
        grant(true, Jenkins.RUN_SCRIPTS, Set.of("scripter"), Jenkins.ADMINISTER, Set.of("admin-role"));
        group(j, "scripters", List.of("alice", "bob"), List.of(), role("scripter", true, 0));
        group(j, "admins", List.of("admin", "bob"), List.of(), role("admin-role", true, 0));
        assertFalse(can("alice", j, Jenkins.RUN_SCRIPTS));
        assertTrue(can("admin", j, Jenkins.ADMINISTER));
        assertFalse(can("admin", j, Jenkins.RUN_SCRIPTS));
        assertTrue(can("bob", j, Jenkins.RUN_SCRIPTS));
    }

    /** The implicit roles: `anonymous` applies to everyone, `authenticated` only to signed-in users. */
    @Test
    void implicitRoles() throws IOException {
        grant(true, Jenkins.READ, Set.of("anonymous"), Group.CREATE, Set.of("authenticated"));
        // An anonymous caller gets anonymous's grant but not authenticated's.
        assertTrue(can(null, j, Jenkins.READ));
        assertFalse(can(null, j, Group.CREATE));
        assertTrue(can("alice", folder("A"), Jenkins.READ));
        assertTrue(can("alice", folder("A"), Group.CREATE));
    }

    /** Membership through a realm group, a nested local group and a folder service account. */
    @Test
    void externalNestedAndServiceAccountMembers() throws Exception {
        grant(true, Group.CREATE, Set.of("r1"), Group.DELETE, Set.of("r2"), Group.MANAGE, Set.of("r3"));
        // ext names no users, only the realm group devs, which users.txt gives to alice.
        group(j, "ext", List.of(), List.of("devs"), role("r1", true, 0));
        // outer's members come from the local group inner in the same folder, so bob gets r2 in A
        // but alice does not.
        group(folder("A"), "outer", List.of(), List.of("inner"), role("r2", true, 0));
        group(folder("A"), "inner", List.of("bob"), List.of());
        String password = Token.newPassword();
        try (ACLContext ctx = asSystem()) {
            // The cast gives access to addOrReplaceServiceAccount, which the folder container type
            // offers.
            FolderProxyGroupContainer<?> a = (FolderProxyGroupContainer<?>) GroupContainerLocator.locate(folder("A"));
            a.addOrReplaceServiceAccount(new ServiceAccount("robot", List.of(Token.create(null, password, null, null))));
            GroupContainer<?> ab = GroupContainerLocator.locate(folder("A/B"));
            // Unlike the group helper, the parent ab is passed directly.
            Group g = new Group(ab, "robots", null, List.of(role("r3", true, 0)), List.of(), List.of());
            // The account is named by its folder path and name, the same string used to
            // authenticate it below.
            g.setServiceAccounts(List.of("A/robot"));
            ab.addGroup(g);
        }
        assertTrue(can("alice", j, Group.CREATE));
        assertFalse(can("bob", j, Group.CREATE));
        assertTrue(can("bob", folder("A"), Group.DELETE));
        assertFalse(can("alice", folder("A"), Group.DELETE));
        Authentication robot = new ServiceAccountAuthenticator().authenticate2(null, null, "A/robot", password);
        // robot gets r3 through the group in A/B, but not in A where it is defined, since the
        // group lives lower down.
        assertTrue(can(robot, folder("A/B"), Group.MANAGE));
        assertFalse(can(robot, folder("A"), Group.MANAGE));
    }

    /** Answers are cached; a config save, a container save (then the periodic work) and an item deletion drop them. */
    @Test
    void cacheDroppedOnSavesAndDeletion() throws IOException {
        grant(true, Group.CREATE, Set.of("r"));
        Group g = group(folder("A/B"), "g", List.of("alice"), List.of(), role("r", true, 0));
        // Invalidating here means the first true is computed after the group was added.
        invalidate();
        assertTrue(can("alice", folder("A/B"), Group.CREATE));
        // The unsaved change does not alter the cached true.
        grant(false, Group.CREATE, Set.of("other"));
        assertTrue(can("alice", folder("A/B"), Group.CREATE));
        // Saving the configuration drops the cached answer without invalidate.
        grant(true, Group.CREATE, Set.of("other"));
        assertFalse(can("alice", folder("A/B"), Group.CREATE));
        grant(true, Group.CREATE, Set.of("r"));
        assertTrue(can("alice", folder("A/B"), Group.CREATE));
        // Changing members in memory leaves the cached answer, and so does the save alone; both
        // the save and invalidate are needed.
        g.setUsers(List.of("bob"));
        assertTrue(can("alice", folder("A/B"), Group.CREATE));
        GroupContainerLocator.locate(folder("A/B")).save();
        invalidate();
        assertFalse(can("alice", folder("A/B"), Group.CREATE));
        assertTrue(can("bob", folder("A/B"), Group.CREATE));
        try (ACLContext ctx = asSystem()) {
            // Deleting A/B and creating a new B gives a folder whose container has no groups, so
            // bob loses Group.CREATE.
            folder("A/B").delete();
            invalidate();
            folder("A").createFolder("B");
        }
        assertFalse(can("bob", folder("A/B"), Group.CREATE));

        // a save that lands while an answer is computed from the configuration before it keeps that answer out of the cache
        group(folder("A/B"), "h", List.of("bob"), List.of(), role("r", true, 0));
        grant(true, Group.CREATE, Set.of("r"));
        // This strategy saves a configuration that takes Group.CREATE from r after reading the old
        // answer, so a save lands while an answer is computed.
        GroupContainerACL<?> acl = new GroupContainerACL<>(GroupContainerLocator.locate(folder("A/B")), new RoleMatrixAuthorizationStrategyImpl() {
            @Override
            public boolean hasPermission(String role, Permission permission) {
                boolean before = super.hasPermission(role, permission);
                try {
                    grant(true, Group.CREATE, Set.of("other"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return before;
            }
        });
        Authentication bob = auth("bob");
        // The first call returns the answer read before the save, true; the second cannot reuse it
        // from the cache and reads the saved map, false.
        assertTrue(acl.hasPermission2(bob, Group.CREATE));
        assertFalse(acl.hasPermission2(bob, Group.CREATE));
    }
}
