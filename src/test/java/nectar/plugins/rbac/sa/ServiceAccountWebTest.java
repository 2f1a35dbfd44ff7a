/*
 * Tests call the service-account web handlers directly as chosen users: the per-folder action, the
 * root action and each account's page. Each handler's HttpResponse goes through send, which
 * replays it into a recording proxy and flattens it to one string. Tests compare that string or
 * parse its JSON tail. grant replaces the whole role-by-permission map, so each call must list
 * every permission the next step needs. Some tests also read the folder's stored XML to check what
 * reached disk.
 */
package nectar.plugins.rbac.sa;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Failure;
import hudson.model.Item;
import hudson.security.ACLContext;
import hudson.security.Permission;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses.HttpResponseException;
import org.kohsuke.stapler.StaplerResponse;
import org.springframework.security.access.AccessDeniedException;

class ServiceAccountWebTest extends JenkinsTestCase {

    /** Sends a handler's answer to a recording response: "status:N" or "redirect:URL", then the body written. */
    private static String send(HttpResponse rsp) throws Exception {
        // Holds status and redirect calls in the order the handler made them.
        List<String> record = new ArrayList<>();
        StringWriter body = new StringWriter();
        // The proxy answers by method name. Any other method returns null, so a handler calling
        // one that returns a primitive would get a NullPointerException from the proxy.
        rsp.generateResponse(request(null, Map.of()), (StaplerResponse) Proxy.newProxyInstance(
                ServiceAccountWebTest.class.getClassLoader(), new Class<?>[] {StaplerResponse.class},
                (p, m, a) -> switch (m.getName()) {
                    case "setStatus" -> record.add("status:" + a[0]);
                    // Takes the last argument so that overloads putting a status code before the
                    // URL still record the URL.
                    case "sendRedirect", "sendRedirect2" -> record.add("redirect:" + a[a.length - 1]);
                    // Every writer wraps the same StringWriter, so output from several getWriter
                    // calls accumulates in one body.
                    case "getWriter", "getCompressedWriter" -> new PrintWriter(body);
                    default -> null;
                }), null);
        // There is no separator before the body, so a 201 answer reads "status:201{...}".
        // substring(10) in the tests strips exactly the ten characters of "status:201".
        return String.join(" ", record) + body;
    }

    /**
     * Returns null when the folder carries no ServiceAccountFolderAction, which the
     * disabled-feature test relies on.
     */
    private ServiceAccountFolderAction action(String folder) {
        return folder(folder).getActions().stream().filter(ServiceAccountFolderAction.class::isInstance)
                .map(ServiceAccountFolderAction.class::cast).findFirst().orElse(null);
    }

    /**
     * Ids are folder-qualified, as in "A/robot".
     */
    private static List<String> ids(List<ServiceAccountAssignee> accounts) {
        return accounts.stream().map(ServiceAccountAssignee::getId).toList();
    }

    /** The folder action creates (201, redirect when interactive, 409 again), lists, finds and deletes (204). */
    @Test
    void folderActionCreatesListsAndDeletesAccounts() throws Exception {
        ServiceAccountFolderAction action = action("A");
        try (ACLContext ctx = as("admin")) {
            // A non-interactive create answers a bare 201. An interactive one redirects to the new
            // account's page.
            assertEquals("status:201", send(action.doCreateServiceAccount("robot", false)));
            assertEquals("redirect:/job/A/serviceAccounts/web/", send(action.doCreateServiceAccount("web", true)));
            // The duplicate is thrown as an HttpResponseException, which is itself an
            // HttpResponse, so send can render it. startsWith allows a body after the 409.
            String again = send(assertThrows(HttpResponseException.class, () -> action.doCreateServiceAccount("robot", false)));
            assertTrue(again.startsWith("status:409"), again);
            assertEquals(List.of("A/robot", "A/web"), ids(action.getServiceAccounts()));
            // getDynamic resolves a URL segment to the account. Its URL is relative, while the
            // redirect above starts with a slash.
            assertEquals("job/A/serviceAccounts/robot/", action.getDynamic("robot").getUrl());
            assertEquals("status:204", send(action.doDeleteServiceAccount("robot", false)));
            assertNull(action.getDynamic("robot"));
            assertEquals(List.of("A/web"), ids(action.getServiceAccounts()));
        }
    }

    /** A root account's page, via the root action, creates a token (201, JSON) and deletes it (204). */
    @Test
    void rootAccountPageCreatesAndDeletesTokens() throws Exception {
        // Root accounts are set straight on the configuration, not through a web handler.
        RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(Set.of(new ServiceAccount("bot", List.of())));
        var root = (ServiceAccountRootAction) j.getActions().stream()
                .filter(ServiceAccountRootAction.class::isInstance).findFirst().orElseThrow();
        try (ACLContext ctx = as("admin")) {
            ServiceAccountAssignee bot = root.getDynamic("bot");
            assertEquals("serviceAccounts/bot/", bot.getUrl());
            assertTrue(bot.canConfigure() && bot.canCreateToken());
            // The arguments are the description, the lifetime in days as a string ("30"), and the
            // interactive flag.
            String sent = send(bot.doCreateToken("ci", "30", false));
            assertTrue(sent.startsWith("status:201"), sent);
            JSONObject json = JSONObject.fromObject(sent.substring(10));
            // Re-reads the account through the action to check what was stored, not what was
            // answered.
            Token token = root.getDynamic("bot").getTokens().get(0);
            assertEquals(json.getString("id"), token.id());
            // Only the stored token can verify the clear password returned once in the JSON.
            assertTrue(token.check(json.getString("password")));
            assertEquals("ci", token.description());
            // Allows up to 5 seconds of drift between the 30-day lifetime and the stored
            // expiration.
            assertTrue(Duration.between(token.created(), token.expiration()).minusDays(30).abs().getSeconds() < 5);
            assertEquals("status:204", send(bot.doDeleteToken(token.id(), false)));
            assertEquals(List.of(), root.getDynamic("bot").getTokens());
        }
    }

    /**
     * ADMINISTER always stays with admin-role. Each given permission goes to authenticated. The
     * save runs as system so it is not itself refused.
     */
    private static void grant(Permission... toAuthenticated) throws Exception {
        Map<String, Set<String>> map = new HashMap<>(Map.of(Jenkins.ADMINISTER.getId(), Set.of("admin-role")));
        for (Permission p : toAuthenticated) {
            map.put(p.getId(), Set.of("authenticated"));
        }
        try (ACLContext ctx = asSystem()) {
            RoleMatrixAuthorizationPlugin.getConfig().setRolesByPermissionIdMap(map);
            RoleMatrixAuthorizationPlugin.getConfig().save();
        }
    }

    /** Without Group.VIEW/MANAGE no list, create or delete; MANAGE without CREATE_TOKEN makes no token. */
    @Test
    void narrowerPermissionsDenyListingManagingAndTokens() throws Exception {
        ServiceAccountFolderAction action = action("A");
        // Created as system so the account exists before alice's narrower rights apply.
        try (ACLContext ctx = asSystem()) {
            action.doCreateServiceAccount("robot", false);
        }
        grant(Jenkins.READ, Item.READ);
        try (ACLContext ctx = as("alice")) {
            // Without Group.VIEW, the list getter answers null instead of throwing.
            assertNull(action.getServiceAccounts());
            assertNull(action.getDynamic("robot").getTokens());
            assertThrows(AccessDeniedException.class, () -> action.doCreateServiceAccount("other", false));
            assertThrows(AccessDeniedException.class, () -> action.doDeleteServiceAccount("robot", false));
        }
        // The refused calls left storage unchanged: robot remains and other was never added.
        assertNotNull(ServiceAccount.get("robot", folder("A")));
        assertNull(ServiceAccount.get("other", folder("A")));
        // grant replaces the map, so READ and Item.READ are repeated alongside Group.MANAGE.
        grant(Jenkins.READ, Item.READ, Group.MANAGE);
        try (ACLContext ctx = as("alice")) {
            ServiceAccountAssignee robot = action.getDynamic("robot");
            assertTrue(robot.canConfigure());
            assertFalse(robot.canCreateToken());
            assertThrows(AccessDeniedException.class, () -> robot.doCreateToken(null, null, false));
            assertEquals("status:201", send(action.doCreateServiceAccount("other", false)));
        }
        // The refused token creation stored nothing.
        assertEquals(List.of(), ServiceAccount.get("robot", folder("A")).tokens());
    }

    /** A folder token's password is answered once; the folder's file keeps only its SHA-256. */
    @Test
    void tokenPasswordIsAnsweredOnceAndOnlyItsHashIsStored() throws Exception {
        // A nested folder, so the URL below shows one job segment per level.
        ServiceAccountFolderAction action = action("A/B");
        try (ACLContext ctx = as("admin")) {
            action.doCreateServiceAccount("robot", false);
            ServiceAccountAssignee robot = action.getDynamic("robot");
            assertEquals("job/A/job/B/serviceAccounts/robot/", robot.getUrl());
            // With null description and lifetime, the token gets no expiration, as checked below.
            JSONObject first = JSONObject.fromObject(send(robot.doCreateToken(null, null, false)).substring(10));
            JSONObject second = JSONObject.fromObject(send(robot.doCreateToken(null, null, false)).substring(10));
            String password = first.getString("password");
            assertTrue(password.startsWith("cloudbees_ci_sa_"));
            assertNotEquals(password, second.getString("password"));
            assertNotEquals(first.getString("id"), second.getString("id"));
            Token token = action.getDynamic("robot").getTokens().stream()
                    .filter(t -> t.id().equals(first.getString("id"))).findFirst().orElseThrow();
            assertNull(token.expiration());
            // Lower-case hex of the SHA-256 of the UTF-8 password, the form sha256().toString() is
            // expected to give.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF_8)));
            assertEquals(hash, token.sha256().toString());
            // Reads the folder's file directly to prove that only the hash was written.
            String stored = Files.readString(new File(folder("A/B").getRootDir(), "nectar-rbac-groups.xml").toPath());
            assertTrue(stored.contains(hash) && !stored.contains(password), stored);
        }
    }

    /** A bad or reserved name is refused before anything is stored. */
    @Test
    void badOrReservedNameIsRefusedBeforeStoring() {
        ServiceAccountFolderAction action = action("A");
        try (ACLContext ctx = as("admin")) {
            // The reserved name fails with IllegalArgumentException, while a malformed or null
            // name fails with Failure.
            assertThrows(IllegalArgumentException.class, () -> action.doCreateServiceAccount("api", false));
            assertThrows(Failure.class, () -> action.doCreateServiceAccount("a/b", false));
            assertThrows(Failure.class, () -> action.doCreateServiceAccount(null, false));
            assertEquals(List.of(), action.getServiceAccounts());
        }
        // No folder file exists, so nothing was written.
        assertFalse(new File(folder("A").getRootDir(), "nectar-rbac-groups.xml").exists());
    }

    /** With service accounts off, folders get no action and the root action has no URL. */
    @Test
    void serviceAccountsOffHideFolderAndRootActions() {
        // clearProperty returns the previous value, which the finally block puts back.
        String was = System.clearProperty(ServiceAccount.ENABLED_PROP);
        try {
            assertNull(action("A"));
            assertNull(ServiceAccountRootAction.get().getUrlName());
        } finally {
            System.setProperty(ServiceAccount.ENABLED_PROP, was);
        }
        // Once the property is restored, the action and URL return without a restart.
        assertNotNull(action("A"));
        assertEquals("serviceAccounts", ServiceAccountRootAction.get().getUrlName());
    }
}
