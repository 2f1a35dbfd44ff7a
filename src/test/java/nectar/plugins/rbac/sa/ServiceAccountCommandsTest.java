/*
 * Tests the service account CLI commands at the root and in folders, as admin through the helper
 * admin. Each test checks the exit code, the output and the stored state. put stores accounts
 * directly as SYSTEM, and sa reads them back by folder and name. A folder argument of "root" on
 * the command line, or null in the helpers, means the root configuration, and any other value is a
 * folder's full name. Further tests cover duplicate, bad and unknown names, expiration units,
 * token secrets that are kept only as hashes in the files on disk, and the exit code of a user
 * without the needed group permission.
 */
package nectar.plugins.rbac.sa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.properties.separatedgroupcontainers.FolderProxyGroupContainer;

import hudson.model.Item;
import hudson.security.ACLContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.GroupContainerLocator;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.junit.jupiter.api.Test;

/**
 * Tests of the service account commands at the root and in folders.
 */
class ServiceAccountCommandsTest extends JenkinsTestCase {

    /** Stores an account at the root (folder null) or in a folder, as SYSTEM. */
    static void put(String folder, ServiceAccount sa) throws IOException {
        // Root accounts are copied into a new set, extended, set back and saved. Folder accounts
        // go through the folder's container after the folder is looked up by full name.
        try (ACLContext ctx = asSystem()) {
            if (folder == null) {
                Set<ServiceAccount> sas = new HashSet<>(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts());
                sas.add(sa);
                RoleMatrixAuthorizationPlugin.getConfig().setServiceAccounts(sas);
                RoleMatrixAuthorizationPlugin.getConfig().save();
            } else {
                ((FolderProxyGroupContainer<?>) GroupContainerLocator.locate(
                        Jenkins.get().getItemByFullName(folder, AbstractFolder.class))).addOrReplaceServiceAccount(sa);
            }
        }
    }

    /** The stored account, at the root (folder null) or in a folder. */
    private ServiceAccount sa(String folder, String name) {
        // Null when no account of that name is stored where asked.
        return folder == null ? ServiceAccount.get(name) : ServiceAccount.get(name, folder(folder));
    }

    private Result admin(String... args) {
        // Runs a command authenticated as admin by putting "-auth admin:admin" in front of the
        // arguments.
        return cli(Stream.concat(Stream.of("-auth", "admin:admin"), Stream.of(args)).toArray(String[]::new));
    }

    private static void within(Instant e, Instant before, Instant after, Duration d) {
        // The expiration must lie between before + d and after + d. For d = 30 days, a token made
        // between 10:00:00 and 10:00:02 must expire in that two-second span 30 days later.
        assertFalse(e.isBefore(before.plus(d)) || e.isAfter(after.plus(d)), e.toString());
    }

    /** {@code create-service-account} adds an account with no tokens at the root and in a folder. */
    @Test
    void createServiceAccount() {
        // Exit code 0 means success; "root" names the root configuration.
        assertEquals(0, admin("create-service-account", "root", "x").code());
        assertEquals(0, admin("create-service-account", "A/B", "y").code());
        assertEquals(List.of(), sa(null, "x").tokens());
        assertEquals(List.of(), sa("A/B", "y").tokens());
    }

    /** {@code list-service-accounts} prints one name a line, at the root and in a folder. */
    @Test
    void listServiceAccounts() throws IOException {
        put(null, new ServiceAccount("x", List.of()));
        put(null, new ServiceAccount("y", List.of()));
        put("A", new ServiceAccount("z", List.of()));
        // Sorted because the order of root accounts is not fixed.
        assertEquals(List.of("x", "y"), admin("list-service-accounts", "root").out().lines().sorted().toList());
        assertEquals(List.of("z"), admin("list-service-accounts", "A").out().lines().toList());
    }

    /** {@code delete-service-account} removes the account with its tokens, at the root and in a folder. */
    @Test
    void deleteServiceAccount() throws IOException {
        // The root and the folder each hold an account "x", so deleting one must not touch the
        // other.
        put(null, new ServiceAccount("x", List.of(Token.create("t", "p", null, null))));
        put("A", new ServiceAccount("x", List.of(Token.create("t", "p", null, null))));
        assertEquals(0, admin("delete-service-account", "root", "x").code());
        assertEquals(0, admin("delete-service-account", "A", "x").code());
        assertNull(sa(null, "x"));
        assertNull(sa("A", "x"));
    }

    /** {@code create-service-account-token} prints "ID SECRET" and stores the token, at the root and in a folder. */
    @Test
    void createToken() throws IOException {
        put(null, new ServiceAccount("x", List.of()));
        put("A/B", new ServiceAccount("y", List.of()));
        for (String[] c : new String[][] {{null, "root", "x"}, {"A/B", "A/B", "y"}}) {
            Instant before = Instant.now();
            // The output is "ID SECRET"; trimming drops the line end before splitting.
            String[] out = admin("create-service-account-token", c[1], c[2], "--description", "D", "--expiration", "30d")
                    .out().trim().split(" ");
            Instant after = Instant.now();
            Token t = sa(c[0], c[2]).tokens().get(0);
            // The printed ID is the stored token's ID, and the printed secret passes the token's
            // check.
            assertEquals(out[0], t.id());
            assertTrue(t.check(out[1]));
            assertEquals("D", t.description());
            within(t.expiration(), before, after, Duration.ofDays(30));
        }
    }

    /** {@code list-service-account-tokens} prints "ID [EXPIRY to the second] [DESCRIPTION]" a line. */
    @Test
    void listTokens() throws IOException {
        // The expiry ends in half a second, which the listing must drop when printing to the
        // second.
        put(null, new ServiceAccount("x", List.of(Token.create("t1", "p", "my desc", Instant.parse("2030-01-01T00:00:00.5Z")),
                Token.create("t2", "p", null, null))));
        put("A", new ServiceAccount("y", List.of(Token.create("t3", "p", "d", null))));
        // Each missing part is left out: t2 has neither expiry nor description, and t3 has a
        // description but no expiry.
        assertEquals(List.of("t1 2030-01-01T00:00:00Z my desc", "t2"),
                admin("list-service-account-tokens", "root", "x").out().lines().toList());
        assertEquals(List.of("t3 d"), admin("list-service-account-tokens", "A", "y").out().lines().toList());
    }

    /** {@code delete-service-account-token} removes only the token of that ID, at the root and in a folder. */
    @Test
    void deleteToken() throws IOException {
        // Both accounts are built from the same token list.
        List<Token> tokens = List.of(Token.create("t1", "p", null, null), Token.create("t2", "p", null, null));
        put(null, new ServiceAccount("x", tokens));
        put("A", new ServiceAccount("x", tokens));
        assertEquals(0, admin("delete-service-account-token", "root", "x", "t1").code());
        assertEquals(0, admin("delete-service-account-token", "A", "x", "t1").code());
        assertEquals(List.of("t2"), sa(null, "x").tokens().stream().map(Token::id).toList());
        assertEquals(List.of("t2"), sa("A", "x").tokens().stream().map(Token::id).toList());
    }

    /** A second account of the same name is "Already exists", exit 1, and the first keeps its tokens. */
    @Test
    void duplicateName() throws IOException {
        for (String f : new String[] {null, "A"}) {
            put(f, new ServiceAccount("x", List.of(Token.create("t", "p", null, null))));
            // The command is run on the folder f, or on the root when f is null; the stored
            // account must keep its single token.
            Result r = admin("create-service-account", f == null ? "root" : f, "x");
            assertEquals(1, r.code());
            assertTrue(r.err().contains("Already exists"), r.err());
            assertEquals(1, sa(f, "x").tokens().size());
        }
    }

    /** A bad ("a/b") or reserved ("api") name is refused and nothing is stored. */
    @Test
    void badOrReservedName() {
        // Any nonzero exit counts as refusal here; neither name may be stored.
        assertNotEquals(0, admin("create-service-account", "root", "a/b").code());
        assertNotEquals(0, admin("create-service-account", "A", "api").code());
        assertTrue(RoleMatrixAuthorizationPlugin.getConfig().getServiceAccounts().isEmpty());
        assertNull(sa("A", "api"));
    }

    /** An unknown account is "Not found", exit 1, for every command on it; an unknown folder is refused. */
    @Test
    void unknownAccountOrFolder() {
        // Each command is run at the root and in A/B on the unknown account "nope"; each must exit
        // 1 with "Not found".
        for (String f : List.of("delete-service-account %s nope", "create-service-account-token %s nope",
                "list-service-account-tokens %s nope", "delete-service-account-token %s nope t")) {
            for (String c : List.of("root", "A/B")) {
                Result r = admin(String.format(f, c).split(" "));
                assertEquals(1, r.code(), f);
                assertTrue(r.err().contains("Not found"), r.err());
            }
        }
        // An unknown folder is refused with "No such folder: nope".
        Result r = admin("list-service-accounts", "nope");
        assertNotEquals(0, r.code());
        assertTrue(r.err().contains("No such folder: nope"), r.err());
    }

    /** A bare number of --expiration is days, "12h" is hours. */
    @Test
    void expirationUnits() throws IOException {
        put(null, new ServiceAccount("x", List.of()));
        Instant before = Instant.now();
        // Only the first word of the output, the token ID, is kept for each call.
        String days = admin("create-service-account-token", "root", "x", "--expiration", "2").out().split(" ")[0];
        String hours = admin("create-service-account-token", "root", "x", "--expiration", "12h").out().split(" ")[0];
        Instant after = Instant.now();
        for (Token t : sa(null, "x").tokens()) {
            // Each token is matched to its expected duration by ID: 2 days for the bare "2" and 12
            // hours for "12h".
            within(t.expiration(), before, after, t.id().equals(days) ? Duration.ofDays(2) : Duration.ofHours(12));
        }
        // Exactly the two created tokens are stored.
        assertEquals(Set.of(days, hours), Set.copyOf(sa(null, "x").tokens().stream().map(Token::id).toList()));
    }

    /** The secret starts with cloudbees_ci_sa_; only its hash is saved, at the root and in a folder. */
    @Test
    void onlyHashSaved() throws IOException {
        put(null, new ServiceAccount("x", List.of()));
        put("A", new ServiceAccount("y", List.of()));
        String s1 = admin("create-service-account-token", "root", "x").out().trim().split(" ")[1];
        String s2 = admin("create-service-account-token", "A", "y").out().trim().split(" ")[1];
        StringBuilder saved = new StringBuilder();
        // Reads every regular file under the Jenkins home. ISO-8859-1 maps each byte to one
        // character, so any file can be read and searched as text.
        try (Stream<Path> files = Files.walk(home.toPath())) {
            for (Path p : files.filter(Files::isRegularFile).toList()) {
                saved.append(new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
            }
        }
        for (String s : List.of(s1, s2)) {
            // The secret must start with the fixed prefix, must not appear in any saved file, and
            // its SHA-256 digest must appear.
            assertTrue(s.startsWith("cloudbees_ci_sa_"), s);
            assertFalse(saved.toString().contains(s));
            assertTrue(saved.toString().contains(Token.SHA256.digest(s).toString()));
        }
    }

    /** Without Group.MANAGE (create, delete, token commands) or Group.VIEW (lists) a user gets exit 6. */
    @Test
    void permissionDenied() throws IOException {
        try (ACLContext ctx = asSystem()) {
            // Only "admin-role" holds Jenkins.ADMINISTER, and authenticated users may only read
            // items, so alice has neither Group.MANAGE nor Group.VIEW.
            RoleMatrixAuthorizationPlugin.getConfig().setRolesByPermissionIdMap(Map.of(
                    Jenkins.ADMINISTER.getId(), Set.of("admin-role"), Item.READ.getId(), Set.of("authenticated")));
            RoleMatrixAuthorizationPlugin.getConfig().save();
        }
        put(null, new ServiceAccount("x", List.of(Token.create("t", "p", null, null))));
        put("A", new ServiceAccount("x", List.of(Token.create("t", "p", null, null))));
        for (String f : List.of("create-service-account %s y", "list-service-accounts %s", "delete-service-account %s x",
                "create-service-account-token %s x", "list-service-account-tokens %s x", "delete-service-account-token %s x t")) {
            for (String c : List.of("root", "A")) {
                String[] args = String.format("-auth alice:alice " + f, c).split(" ");
                // Every command exits with 6 for alice, at the root and in A.
                assertEquals(6, cli(args).code(), f + " " + c);
            }
        }
        for (String f : new String[] {null, "A"}) {
            // None of the denied commands took effect: "y" was never created, and "x" keeps its
            // one token.
            assertNull(sa(f, "y"));
            assertEquals(1, sa(f, "x").tokens().size());
        }
    }
}
