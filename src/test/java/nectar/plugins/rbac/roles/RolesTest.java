/*
 * Tests the Roles action at the root and on folders. At the root it creates and deletes roles and
 * filterable roles and exports them to viewers. On folders it saves role filters from a submitted
 * form. Filter submission reads the submitted form and the request's ancestors through Stapler's
 * current request. serving therefore installs a proxy request in Stapler's thread-local, and
 * noRequest removes it after each test. Permission checks are made as admin, bob, anonymous and
 * SYSTEM against permission maps that each test sets up.
 */
package nectar.plugins.rbac.roles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Action;
import hudson.model.Item;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationConfig;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.kohsuke.stapler.Ancestor;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest;
import org.springframework.security.access.AccessDeniedException;

/**
 * Tests of the Roles action at the root and on folders A and A/B.
 */
class RolesTest extends JenkinsTestCase {

    private static Roles roles(List<? extends Action> actions) {
        // The first Roles action in the list; throws NoSuchElementException when there is none.
        return actions.stream().filter(Roles.class::isInstance).map(Roles.class::cast).findFirst().orElseThrow();
    }

    private static List<String> names(List<Role> roles) {
        return roles.stream().map(Role::getName).toList();
    }

    /** Makes Stapler serve a request with this form, reached through these objects (the last is the action). */
    @SuppressWarnings("unchecked")
    private static StaplerRequest serving(String form, Object... path) throws Exception {
        // Each ancestor proxy answers every method, such as getObject, with its own object, so
        // each step of the path stands for one object.
        List<Ancestor> ancestors = new ArrayList<>();
        for (Object o : path) {
            ancestors.add((Ancestor) Proxy.newProxyInstance(RolesTest.class.getClassLoader(), new Class<?>[] {Ancestor.class},
                    (p, m, a) -> o));
        }
        // The request answers getAncestors with the path and every other call with the form parsed
        // anew, so both getSubmittedForm and a JSON read see the same form.
        StaplerRequest req = (StaplerRequest) Proxy.newProxyInstance(RolesTest.class.getClassLoader(),
                new Class<?>[] {StaplerRequest.class},
                (p, m, a) -> m.getName().equals("getAncestors") ? ancestors : JSONObject.fromObject(form));
        // Stapler keeps the current request in a private static ThreadLocal. Setting it makes code
        // that asks Stapler for the current request see this proxy.
        Field current = Stapler.class.getDeclaredField("CURRENT_REQUEST");
        current.setAccessible(true);
        ((ThreadLocal<Object>) current.get(null)).set(req);
        return req;
    }

    @AfterEach
    void noRequest() throws Exception {
        // Clears the thread-local so that no proxy request stays current for a later test on the
        // same thread.
        Field current = Stapler.class.getDeclaredField("CURRENT_REQUEST");
        current.setAccessible(true);
        ((ThreadLocal<?>) current.get(null)).remove();
    }

    /** The root roles action creates and deletes roles and filterable roles, exported only with Role.VIEW. */
    @Test
    void createExportAndDeleteRoles() throws Exception {
        Roles roles = roles(j.getActions());
        try (ACLContext ctx = as("admin")) {
            roles.doCreateRole("dev");
            roles.doCreateFilterableRole("dev");
            // The new role is exported to admin, who holds the view permission on roles.
            assertTrue(names(roles.getRolesExported()).contains("dev"));
            assertEquals(List.of("dev"), roles.getFilterableRoles());
        }
        try (ACLContext ctx = ACL.as2(Jenkins.ANONYMOUS2)) {
            // Anonymous lacks Role.VIEW, so the getters return empty lists instead of throwing;
            // the changes are refused with AccessDeniedException.
            assertEquals(List.of(), roles.getRolesExported());
            assertEquals(List.of(), roles.getFilterableRoles());
            for (Executable denied : List.<Executable>of(() -> roles.doCreateRole("x"), () -> roles.doDeleteRole("dev"),
                    () -> roles.doCreateFilterableRole("x"), () -> roles.doDeleteFilterableRole("dev"))) {
                assertThrows(AccessDeniedException.class, denied);
            }
        }
        try (ACLContext ctx = as("admin")) {
            // The filterable entry is deleted first and checked empty before the role itself is
            // deleted.
            roles.doDeleteFilterableRole("dev");
            assertEquals(List.of(), roles.getFilterableRoles());
            roles.doDeleteRole("dev");
            assertFalse(names(roles.getRolesExported()).contains("dev"));
        }
    }

    /** doFilterSubmit needs Role.FILTER and saves only filterable roles; canFilter; parentFilters. */
    @Test
    void filterSubmit() throws Exception {
        RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
        // Role.FILTER goes only to authenticated users, so anonymous is refused and bob may
        // submit; "ops" holds Jenkins.ADMINISTER.
        config.setRolesByPermissionIdMap(Map.of(Jenkins.ADMINISTER.getId(), Set.of("ops"), Role.FILTER.getId(), Set.of("authenticated"),
                Item.READ.getId(), Set.of("authenticated", "anonymous")));
        config.setRoles(Set.of("dev"));
        config.setFilterableRoles(Set.of("dev"));
        config.save();
        Roles rolesA = roles(folder("A").getActions());
        Roles rolesB = roles(folder("A/B").getActions());
        // The path root, A, then the action; the form marks "dev" and "ops" as filtered and
        // "anonymous" as not.
        StaplerRequest req = serving("{roles:[{name:'dev',filtered:'true'},{name:'ops',filtered:'true'},{name:'anonymous',filtered:'false'}]}",
                j, folder("A"), rolesA);
        try (ACLContext ctx = ACL.as2(Jenkins.ANONYMOUS2)) {
            assertThrows(AccessDeniedException.class, () -> rolesA.doFilterSubmit(req, response()));
        }
        List<String> record = new ArrayList<>();
        try (ACLContext ctx = as("bob")) {
            rolesA.doFilterSubmit(req, response(record));
        }
        // A successful submit redirects to the folder's roles page.
        assertEquals(List.of("redirect:../roles/"), record);
        // "roles" is a single object here, not a list. Installing this request replaces the one
        // for A in the thread-local.
        StaplerRequest reqB = serving("{roles:{name:'dev',filtered:'true'}}", j, folder("A"), folder("A/B"), rolesB);
        // A already filters "dev" from bob's submit, so B sees it as filtered by a parent; "ops"
        // was never saved.
        assertTrue(rolesB.parentFilters("dev"));
        assertFalse(rolesB.parentFilters("ops"));
        try (ACLContext ctx = as("bob")) {
            rolesB.doFilterSubmit(reqB, response());
        }
        restart();
        // Only "dev" was saved for A: "ops" was marked filtered but is not a filterable role, so
        // it was dropped. The filters survive the restart.
        assertEquals(Set.of("dev"), GroupContainerLocator.locate(folder("A")).getRoleFilters());
        assertEquals(Set.of("dev"), GroupContainerLocator.locate(folder("A/B")).getRoleFilters());
        // A folder can filter roles; the root cannot.
        assertTrue(rolesA.canFilter(folder("A")));
        assertFalse(rolesA.canFilter(j));
    }

    /** Roles are created and deleted only with Jenkins.ADMINISTER; a deleted role leaves the permission map and the filterable roles. */
    @Test
    void roleChangesNeedAdministerAndDeletionCleansUp() throws Exception {
        RoleMatrixAuthorizationConfig config = RoleMatrixAuthorizationPlugin.getConfig();
        // Only "boss" holds Jenkins.ADMINISTER, so bob, who is merely authenticated, may not
        // change roles.
        config.setRolesByPermissionIdMap(Map.of(Jenkins.ADMINISTER.getId(), Set.of("boss"), Item.READ.getId(), Set.of("ops", "authenticated")));
        config.setFilterableRoles(Set.of("ops"));
        config.save();
        // The role set before the refused calls, to compare with afterwards.
        Set<String> before = config.getRoles();
        Roles roles = roles(j.getActions());
        try (ACLContext ctx = as("bob")) {
            assertThrows(AccessDeniedException.class, () -> roles.doCreateRole("x"));
            assertThrows(AccessDeniedException.class, () -> roles.doDeleteRole("ops"));
            assertThrows(AccessDeniedException.class, () -> roles.doCreateFilterableRole("boss"));
            assertThrows(AccessDeniedException.class, () -> roles.doDeleteFilterableRole("ops"));
        }
        assertEquals(before, config.getRoles());
        assertEquals(Set.of("ops"), config.getFilterableRoles());
        try (ACLContext ctx = asSystem()) {
            // Even SYSTEM gets IOException for a blank role name.
            assertThrows(IOException.class, () -> roles.doCreateRole(" "));
            // Deleting "ops" removes it from the role set, from the Item.READ entry (leaving
            // "authenticated") and from the filterable roles.
            roles.doDeleteRole("ops");
        }
        assertFalse(config.getRoles().contains("ops"));
        assertEquals(Set.of("authenticated"), config.getRolesByPermissionIdMap().get(Item.READ.getId()));
        assertEquals(Set.of(), config.getFilterableRoles());
    }
}
