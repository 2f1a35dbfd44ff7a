/*
 * Tests that change a group's users, groups and service accounts through the web handlers of
 * Group, reaching the group the way the web layer does: through the root or folder groups action,
 * by name. Groups are added as SYSTEM by add, and the handlers are then called under a chosen
 * user. Each handler that answers with a redirect writes its target into rec, so a test can check
 * the redirects in order. Tests that restart Jenkins check that a change was saved, and permission
 * tests compare what a user with Group.MANAGE may do against what a user with no role may do.
 */
package nectar.plugins.rbac.groups;

import static org.junit.jupiter.api.Assertions.*;

import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.model.Action;
import hudson.model.Failure;
import hudson.security.ACLContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.sa.ServiceAccount;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.security.access.AccessDeniedException;

/** The members of a group, through the web handlers of {@link Group}. */
class GroupMembersTest extends JenkinsTestCase {

    /**
     * Redirect targets written by response(rec), in call order; shared by every handler call in
     * one test.
     */
    private final List<String> rec = new ArrayList<>();

    /** The root group as Stapler reaches it at {@code groups/NAME}. */
    static Group root(String name) {
        // Returns the group from the first action that is the root proxy container action, as
        // getDynamic resolves the name; returns null when no such action exists or the name is
        // unknown.
        for (Action a : Jenkins.get().getActions()) {
            if (a instanceof RootProxyGroupContainer.RootProxyGroupContainerAction r) {
                return r.getDynamic(name);
            }
        }
        return null;
    }

    private static Group add(GroupContainer<?> c, Group g) throws Exception {
        // Adding runs as SYSTEM so the set-up does not depend on the permissions of the user a
        // test later acts as.
        try (ACLContext ctx = asSystem()) {
            c.addGroup(g);
        }
        // Returns the group as the container resolves it by name, so later calls act on what the
        // container holds rather than on the argument.
        return c.lookupGroup(g.getName());
    }

    private static RootProxyGroupContainer rootC() {
        return RootProxyGroupContainer.getInstance();
    }

    private static ServiceAccount sa(String name) {
        return new ServiceAccount(name, List.of());
    }

    /** The group of a folder as Stapler reaches it at {@code job/FOLDER/groups/NAME}. */
    private Group inFolder(String folder, String name) {
        // Same search as root, but over the actions of the folder; the folder's container action
        // resolves the name.
        for (Action a : folder(folder).getActions()) {
            if (a instanceof FolderProxyGroupContainer.FolderProxyGroupContainerAction f) {
                return f.getDynamic(name);
            }
        }
        return null;
    }

    /** Members added, described and removed at {@code groups/team} and {@code job/A/job/B/groups/team}, saved over a restart; then the group deleted. */
    @Test
    void membersThroughTheGroupsAction() throws Exception {
        // The same steps run once at the root and once in folder A/B. The expected list is the
        // three redirects of each run: ".", "." and the groups page of that container.
        members(rootC(), GroupMembersTest::root);
        members(GroupContainerLocator.locate(folder("A/B")), name -> inFolder("A/B", name));
        assertEquals(List.of("redirect:.", "redirect:.", "redirect:/groups/", "redirect:.", "redirect:.", "redirect:/job/A/job/B/groups/"), rec);
    }

    /**
     * Each step looks the group up again through at, so every handler call goes through the same
     * path a request would take. The restart between the two blocks proves that user, group and
     * description were saved.
     */
    private void members(GroupContainer<?> c, Function<String, Group> at) throws Exception {
        // add runs as SYSTEM, and only the handler calls below run as admin.
        add(c, new Group("team"));
        try (ACLContext ctx = as("admin")) {
            at.apply("team").doAddUser("alice");
            // Writes the first "redirect:." into rec.
            at.apply("team").doSubmitNewGroup(request(null, Map.of()), response(rec), "devs");
            at.apply("team").doSetDescription("the team");
        }
        restart();
        try (ACLContext ctx = as("admin")) {
            Group g = at.apply("team");
            assertEquals(List.of("alice"), g.getUsers());
            assertEquals(List.of("devs"), g.getGroups());
            assertEquals("the team", g.getDescription());
            g.doRemoveUser("Alice"); // the id strategy ignores case: the member leaves the merged set too
            // Writes the second "redirect:." and removes "devs" as a member of kind GROUP.
            g.doSubmitRemoveMember(request(null, Map.of()), response(rec), "devs", "GROUP");
            // After both removals the merged set of all member kinds is empty.
            assertEquals(Set.of(), g.getMergedMembers());
            // Deleting writes the redirect to the container's groups page, which is "/groups/" at
            // the root and "/job/A/job/B/groups/" in the folder.
            g.doDoDelete(request(null, Map.of()), response(rec));
        }
        // Once deleted, the name no longer resolves through the groups action.
        assertNull(at.apply("team"));
    }

    /** A member is added only as the kind its name resolves to (user, built-in, realm or local group, account); else a Failure. */
    @Test
    void memberKindsResolveOrFail() throws Exception {
        // "local" is added so that doAddGroup("local") can resolve to a local group, next to the
        // name "devs".
        Group g = add(rootC(), new Group("g"));
        add(rootC(), new Group("local"));
        try (ACLContext ctx = asSystem()) {
            // Sets the root service account "rsa" as SYSTEM; doAddServiceAccount only accepts a
            // name that resolves to an account.
            RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(Set.of(sa("rsa")));
        }
        try (ACLContext ctx = as("admin")) {
            g.doAddUser("alice");
            g.doAddUser("authenticated");
            g.doAddGroup("devs");
            g.doAddGroup("local");
            g.doAddServiceAccount("rsa");
            // Each call passes a name of another kind or a name that resolves to nothing. For
            // example, "alice" resolves as a user, so doAddGroup("alice") fails.
            for (Executable bad : List.<Executable>of(() -> g.doAddUser("devs"), () -> g.doAddUser("nobody"),
                    () -> g.doAddGroup("alice"), () -> g.doAddGroup("nobody"), () -> g.doAddServiceAccount("alice"),
                    () -> g.doAddServiceAccount("nosa"))) {
                assertThrows(Failure.class, bad);
            }
        }
        // The failed calls left no trace: only the five successful additions are stored, each
        // under its own kind.
        assertEquals(List.of("alice", "authenticated"), g.getUsers());
        assertEquals(List.of("devs", "local"), g.getGroups());
        assertEquals(List.of("rsa"), g.getServiceAccounts());
    }

    /** A folder account joins groups of its folder or below, not of a folder above nor the root; the choices offered. */
    @Test
    void folderAccountsFromTheGroupsFolderOrAbove() throws Exception {
        // Both containers are cast to the folder type because only that type has
        // addOrReplaceServiceAccount.
        var a = (FolderProxyGroupContainer<?>) GroupContainerLocator.locate(folder("A"));
        var b = (FolderProxyGroupContainer<?>) GroupContainerLocator.locate(folder("A/B"));
        try (ACLContext ctx = asSystem()) {
            a.addOrReplaceServiceAccount(sa("asa"));
            b.addOrReplaceServiceAccount(sa("bsa"));
            RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(Set.of(sa("rsa")));
        }
        Group ga = add(a, new Group("ga"));
        Group gb = add(b, new Group("gb"));
        Group gr = add(rootC(), new Group("gr"));
        try (ACLContext ctx = as("admin")) {
            // Offers the root account first, then the account of the group's own folder, then the
            // one of the folder above, each folder account under its path.
            assertEquals(List.of("rsa", "A/B/bsa", "A/asa"), gb.doFillServiceAccountItems().stream().map(o -> o.value).toList());
            gb.doAddServiceAccount("A/asa");
            gb.doAddServiceAccount("A/B/bsa");
            ga.doAddServiceAccount("A/asa");
            // bsa belongs to A/B, below the folder of ga, so ga refuses it; in the same way the
            // root group gr refuses A/asa.
            assertThrows(Failure.class, () -> ga.doAddServiceAccount("A/B/bsa"));
            assertThrows(Failure.class, () -> gr.doAddServiceAccount("A/asa"));
            // Accounts already in gb are no longer offered; only "rsa", which was not added,
            // remains.
            assertEquals(List.of("rsa"), gb.doFillServiceAccountItems().stream().map(o -> o.value).toList());
        }
        assertEquals(List.of("A/B/bsa", "A/asa"), gb.getServiceAccounts());
        assertEquals(List.of("A/asa"), ga.getServiceAccounts());
        // The refused additions stored nothing.
        assertEquals(List.of(), gr.getServiceAccounts());
    }

    /** A legacy member migrates to the users or the groups; any other {@code as} is a Failure. */
    @Test
    void migrateMember() throws Exception {
        Group g = add(rootC(), new Group("g"));
        try (ACLContext ctx = as("admin")) {
            // doAddMember stores a member of no kind, which the migration then assigns a kind.
            g.doAddMember("carol");
            g.doAddMember("devs");
            g.doSubmitMigrateMember(request(null, Map.of()), response(rec), "carol", "user");
            // "Group" with a capital G is accepted, so the kind given to migration is matched
            // without regard to case.
            g.doSubmitMigrateMember(request(null, Map.of()), response(rec), "devs", "Group");
            assertThrows(Failure.class, () -> g.doSubmitMigrateMember(request(null, Map.of()), response(rec), "carol", "robot"));
        }
        // Both migrated names left the members list, and the refused "robot" kind changed nothing.
        assertEquals(List.of(), g.getMembers());
        assertEquals(List.of("carol"), g.getUsers());
        assertEquals(List.of("devs"), g.getGroups());
    }

    /** doAutoCompleteGroup offers, by prefix in any case, the groups here and above but this one, and the caller's authorities. */
    @Test
    void autoCompleteGroup() throws Exception {
        add(rootC(), new Group("alpha"));
        add(rootC(), new Group("beta"));
        // ax is the group under test. ay is its sibling in A, and ab sits in A/B below it.
        Group ga = add(GroupContainerLocator.locate(folder("A")), new Group("ax"));
        add(GroupContainerLocator.locate(folder("A")), new Group("ay"));
        add(GroupContainerLocator.locate(folder("A/B")), new Group("ab"));
        try (ACLContext ctx = as("admin")) {
            // Prefix "A" matches in any case: "admins" is an authority of the caller, "alpha" is
            // at the root and "ay" is in A. "ax" is excluded as the group itself, "ab" because it
            // is below, and "beta" because it does not match the prefix.
            assertEquals(List.of("admins", "alpha", "ay"), ga.doAutoCompleteGroup("A").getValues());
        }
    }

    /** Member changes need Group.MANAGE, doDoDelete Group.DELETE, doAutoCompleteGroup Jenkins.ADMINISTER. */
    @Test
    void permissionsNeeded() throws Exception {
        // The group assigns role "manager" to alice, and the permission map below grants that role
        // only Group.MANAGE.
        Group g = add(rootC(), new Group(null, "g", null, List.of(new Group.RoleAssignment("manager")), List.of("alice"), null));
        try (ACLContext ctx = asSystem()) {
            // Replaces the whole permission map, so no other role holds any permission in this
            // test.
            RoleMatrixAuthorizationPlugin.getConfig().setRolesByPermissionIdMap(Map.of(Group.MANAGE.getId(), Set.of("manager")));
            RoleMatrixAuthorizationPlugin.getConfig().save();
        }
        // alice holds Group.MANAGE through the group, so member and description changes pass, but
        // deleting the group needs Group.DELETE and is denied.
        try (ACLContext ctx = as("alice")) {
            g.doAddUser("admin");
            g.doSetDescription("x");
            assertThrows(AccessDeniedException.class, () -> g.doDoDelete(request(null, Map.of()), response(rec)));
            // Without Jenkins.ADMINISTER the autocompletion returns an empty list rather than
            // throwing.
            assertEquals(List.of(), g.doAutoCompleteGroup("").getValues());
        }
        try (ACLContext ctx = as("bob")) {
            // bob has no role at all, so every member handler, including listing accounts and
            // migrating a member, is denied.
            for (Executable denied : List.<Executable>of(() -> g.doAddUser("bob"), () -> g.doRemoveUser("alice"),
                    () -> g.doSetDescription("y"), () -> g.doFillServiceAccountItems(),
                    () -> g.doSubmitMigrateMember(request(null, Map.of()), response(rec), "bob", "user"))) {
                assertThrows(AccessDeniedException.class, denied);
            }
            assertEquals("bob is missing the Group Permissions/Manage permission",
                    assertThrows(AccessDeniedException.class, () -> g.doAddUser("bob")).getMessage());
        }
        // Only alice's changes were stored; none of bob's calls changed the group.
        assertEquals(List.of("admin", "alice"), g.getUsers());
        assertEquals("x", g.getDescription());
        // After all the calls, the web path still resolves the same group instance.
        assertSame(g, root("g"));
    }
}
