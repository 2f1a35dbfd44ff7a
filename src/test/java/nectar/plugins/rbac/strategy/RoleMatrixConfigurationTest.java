/*
 * Tests the role-matrix configuration as the manage page exposes it: submitting the role and
 * permission matrix, restoring ADMINISTER when a submission would leave no member holding it,
 * listing dangerous permissions and the roles that break the rules for them, rendering names, and
 * a save and reload round trip. submit wraps the matrix under a "data" key, posts it through
 * doConfigSubmit and returns the redirect it recorded. Persistence is checked by saving,
 * restarting and reading through manage() again.
 */
package nectar.plugins.rbac.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Item;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.groups.Group.RoleAssignment;
import nectar.plugins.rbac.sa.ServiceAccount;
import nectar.plugins.rbac.sa.Token;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class RoleMatrixConfigurationTest extends JenkinsTestCase {

    private static final String ADMIN = Jenkins.ADMINISTER.getId();
    private static final String READ = Item.READ.getId();

    /**
     * getManage(null) is cast to the default implementation, which is what these tests call.
     */
    private static DefaultRoleMatrixAuthorizationConfig manage() {
        return (DefaultRoleMatrixAuthorizationConfig) RoleMatrixAuthorizationPlugin.getInstance().getManage(null);
    }

    /** Submits the role/permission matrix {@code data}; gives where the handler redirected. */
    private static String submit(String data) throws Exception {
        List<String> record = new ArrayList<>();
        // response(record) collects the handler's redirects, joined by commas on return.
        manage().doConfigSubmit(request(JSONObject.fromObject("{data:" + data + "}"), Map.of()), response(record));
        return String.join(",", record);
    }

    /** The defaults on first use; doConfigSubmit, for Jenkins.ADMINISTER only, stores the matrix and $filterable, saved to load back after a restart. */
    @Test
    void configSubmit() throws Exception {
        try (ACLContext ctx = ACL.as2(Jenkins.ANONYMOUS2)) {
            // Refused for anonymous, and the defaults checked next show nothing was stored.
            assertThrows(AccessDeniedException.class, () -> submit("{anonymous:{'" + ADMIN + "':true}}"));
        }
        assertEquals(Map.of(ADMIN, Set.of("authenticated")), manage().getRolesByPermissionIdMap());
        assertEquals(Set.of("authenticated", "anonymous"), manage().getRoles());
        try (ACLContext ctx = as("admin")) {
            // Each role maps permission ids to flags. '$filterable' marks the role as filterable,
            // and an empty object keeps a role with no permissions.
            assertEquals("redirect:/roles", submit("{authenticated:{'" + ADMIN + "':true,'" + READ + "':false}, anonymous:{},"
                    + "dev:{'" + READ + "':true,'$filterable':true}, ops:{'$filterable':false}}"));
        }
        restart();
        RoleMatrixAuthorizationConfig config = manage();
        assertEquals(Set.of("authenticated", "anonymous", "dev", "ops"), config.getRoles());
        // Only flags set to true are stored, so READ stays off for authenticated.
        assertEquals(Map.of(ADMIN, Set.of("authenticated"), READ, Set.of("dev")), config.getRolesByPermissionIdMap());
        assertEquals(Set.of("dev"), config.getFilterableRoles());
    }

    /** Lock-out prevention: previous holders with members keep the permission, else {@code authenticated} gets it. */
    @Test
    void lockoutPrevention() throws Exception {
        // Runs as system so the submissions are not refused, while boss has no members.
        try (ACLContext ctx = asSystem()) { // no user holds boss, the role given ADMINISTER here
            DefaultRoleMatrixAuthorizationConfig config = manage();
            config.setRolesByPermissionIdMap(Map.of(ADMIN, Set.of("boss")));
            // The submission leaves no holder of ADMINISTER. boss has no members, so authenticated
            // gets it, and the redirect is "." instead of "/roles".
            assertEquals("redirect:.", submit("{boss:{'" + READ + "':true}}"));
            assertTrue(config.isFixedAdminLockout());
            assertEquals(Set.of("authenticated"), config.getRolesByPermissionIdMap().get(ADMIN));

            // bosses gives boss to admin, and idlers gives idle to no one.
            config.setGroups(List.of(new Group(null, "bosses", null, List.of(new RoleAssignment("boss")), List.of("admin"), List.of()),
                    new Group(null, "idlers", null, List.of(new RoleAssignment("idle")), List.of(), List.of())));
            // ADMINISTER stays with boss, which now has a member, so nothing is fixed and the
            // usual "/roles" redirect follows.
            assertEquals("redirect:/roles", submit("{boss:{'" + ADMIN + "':true}, idle:{}}"));
            assertFalse(config.isFixedAdminLockout());
            // ADMINISTER moves to idle, which has no members. boss held it before and has a
            // member, so it keeps ADMINISTER next to idle.
            assertEquals("redirect:.", submit("{boss:{'" + READ + "':true}, idle:{'" + ADMIN + "':true}}"));
            assertEquals(Set.of("boss", "idle"), config.getRolesByPermissionIdMap().get(ADMIN));
            assertEquals(Set.of("boss"), config.getRolesByPermissionIdMap().get(READ));
        }
    }

    /** Dangerous permissions are listed only when granted; non-compliant roles hold one without ADMINISTER; doCheckName. */
    @Test
    void dangerousPermissionsAndCheckName() throws Exception {
        DefaultRoleMatrixAuthorizationConfig config = manage();
        assertEquals(List.of(), RoleMatrixAuthorizationConfig.getDangerousPermissions());
        assertEquals(List.of(), config.getNonCompliantRoles());
        // boss also holds ADMINISTER, so only scripter is non-compliant.
        config.setRolesByPermissionIdMap(Map.of(ADMIN, Set.of("boss"), Jenkins.RUN_SCRIPTS.getId(), Set.of("boss", "scripter")));
        assertEquals(List.of(Jenkins.RUN_SCRIPTS.getId()), RoleMatrixAuthorizationConfig.getDangerousPermissions());
        assertEquals(List.of("scripter"), config.getNonCompliantRoles());
        // A built-in role renders with the system-role icon. Any other name renders with the role
        // icon and its HTML escaped.
        assertTrue(config.doCheckName("[authenticated]").renderHtml().matches(".*/system-role\\.png.* authenticated"));
        assertTrue(config.doCheckName("[<b>]").renderHtml().matches(".*/role\\.png.* &lt;b&gt;"));
    }

    /** The saved XML loads back equal: roles, permission map, root filters, groups, filterable roles, service accounts. */
    @Test
    void savedAndLoadedBackEqual() throws Exception {
        RoleMatrixAuthorizationConfig config = manage();
        config.setRolesByPermissionIdMap(Map.of(ADMIN, Set.of("boss"), READ, Set.of("dev", "authenticated")));
        // Only idle is set here, yet the loaded roles also include the built-in roles and those
        // named in the permission map.
        config.setRoles(Set.of("idle"));
        config.setFilterableRoles(Set.of("dev", "idle"));
        config.setRoleFilters(Set.of("idle"));
        Group group = new Group(null, "bosses", "The bosses", List.of(new RoleAssignment("boss"), new RoleAssignment("dev", false, 1)),
                List.of("admin"), List.of("devs"));
        config.setGroups(List.of(group));
        Set<ServiceAccount> accounts = Set.of(new ServiceAccount("robot", List.of(Token.create(null, Token.newPassword(), "ci", Instant.now()))),
                new ServiceAccount("idle-robot", List.of()));
        config.setServiceAccounts(accounts);
        config.save();
        restart();
        RoleMatrixAuthorizationConfig loaded = manage();
        assertEquals(Set.of("anonymous", "authenticated", "boss", "dev", "idle"), loaded.getRoles());
        assertEquals(Map.of(ADMIN, Set.of("boss"), READ, Set.of("dev", "authenticated")), loaded.getRolesByPermissionIdMap());
        assertEquals(Set.of("dev", "idle"), loaded.getFilterableRoles());
        assertEquals(Set.of("idle"), loaded.getRoleFilters());
        assertEquals(1, loaded.getGroups().size());
        Group back = loaded.getGroups().get(0);
        // equivalent is checked alongside the name and description, which are compared separately.
        assertTrue(back.equivalent(group));
        assertEquals("bosses", back.getName());
        assertEquals("The bosses", back.getDescription());
        // Compared as sets, so the token must also load back equal.
        assertEquals(accounts, loaded.getServiceAccounts());
    }
}
