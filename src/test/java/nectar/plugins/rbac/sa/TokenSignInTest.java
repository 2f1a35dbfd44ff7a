/*
 * Tests signing in with service-account tokens in four ways: through the CLI launcher with "-auth
 * NAME:SECRET", directly through the registered ServiceAccountAuthenticator, by checking which
 * folders a signed-in folder account may read, and by checking that token sessions skip the crumb
 * check. Accounts are stored with put from ServiceAccountCommandsTest. Every account is named "ci"
 * and uses PW, so only the folder prefix tells them apart. A refused CLI sign-in shows as exit
 * code 7. lastUsed reads, as system, when the first token was last used.
 */
package nectar.plugins.rbac.sa;

import static nectar.plugins.rbac.sa.ServiceAccountCommandsTest.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.ExtensionList;
import hudson.model.Item;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.csrf.CrumbExclusion;

import jakarta.servlet.FilterChain;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import nectar.plugins.rbac.JenkinsTestCase;
import nectar.plugins.rbac.groups.Group;
import nectar.plugins.rbac.strategy.RoleMatrixAuthorizationPlugin;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.Authentication;

class TokenSignInTest extends JenkinsTestCase {

    /**
     * Carries the prefix that, per the refused test, a password needs in order to be accepted.
     */
    private static final String PW = "cloudbees_ci_sa_secret";

    private static ServiceAccount account(Token... tokens) {
        return new ServiceAccount("ci", List.of(tokens));
    }

    /**
     * Runs as system so permission checks cannot hide the value. Only the first token is read.
     */
    private Instant lastUsed(String folder, ServiceAccount sa) {
        try (ACLContext ctx = asSystem()) {
            return new ServiceAccountAssignee(folder, sa).getTokenLastUsed(sa.tokens().get(0));
        }
    }

    /** Signs in as the launcher does, through the registered authenticator. */
    private static Authentication signIn(String name) throws Exception {
        // The request and response arguments are null. The name may be folder-qualified, as in
        // "A/ci".
        return ExtensionList.lookup(ServiceAccountAuthenticator.class).get(0).authenticate2(null, null, name, PW);
    }

    /**
     * Only the exit code matters to the callers.
     */
    private int cliAs(String credentials) {
        return cli("-auth", credentials, "list-service-accounts", "root").code();
    }

    /** NAME:SECRET and FOLDER/NAME:SECRET sign in through the launcher, the use is recorded; a wrong secret is exit 7. */
    @Test
    void tokenSignIn() throws Exception {
        ServiceAccount atRoot = account(Token.create("t", PW, null, null));
        ServiceAccount inA = account(Token.create("t", PW, null, null));
        put(null, atRoot);
        put("A", inA);
        // Nothing is recorded before the first sign-in.
        assertNull(lastUsed(null, atRoot));
        Result r = cli("-auth", "ci:" + PW, "list-service-accounts", "root");
        assertEquals(0, r.code(), r.err());
        assertEquals(List.of("ci"), r.out().lines().toList());
        assertNotNull(lastUsed(null, atRoot));
        // Signing in at root did not mark the folder account's token.
        assertNull(lastUsed("A", inA));
        assertEquals(0, cli("-auth", "A/ci:" + PW, "list-service-accounts", "A").code());
        assertNotNull(lastUsed("A", inA));
        // Appending "0" makes the secret wrong while the account name stays valid.
        assertEquals(7, cliAs("ci:" + PW + "0"));
    }

    /** An expired token, a password without the prefix, an unknown folder and a root account named in a folder are refused. */
    @Test
    void refused() throws Exception {
        // Three tokens: one expired a second ago, one without the prefix, and one valid. The valid
        // one shows the account itself is still reachable.
        put(null, account(Token.create("old", "cloudbees_ci_sa_old", null, Instant.now().minusSeconds(1)),
                Token.create("plain", "plain", null, null), Token.create("t", PW, null, null)));
        assertEquals(0, cliAs("ci:" + PW));
        assertEquals(7, cliAs("ci:cloudbees_ci_sa_old"));
        assertEquals(7, cliAs("ci:plain"));
        // Refused because no folder "nope" exists.
        assertEquals(7, cliAs("nope/ci:" + PW));
        // Folder A holds no "ci" in this test, so the root account cannot be reached under a
        // folder name.
        assertEquals(7, cliAs("A/ci:" + PW));
    }

    /** A folder account may read Jenkins, its own folder and the folders above it, not those below. */
    @Test
    void readsOwnFolderAndAbove() throws Exception {
        try (ACLContext ctx = asSystem()) {
            // Only admin-role holds ADMINISTER, so any access seen below comes from the service
            // accounts themselves, not from authenticated.
            RoleMatrixAuthorizationPlugin.getConfig().setRolesByPermissionIdMap(Map.of(Jenkins.ADMINISTER.getId(), Set.of("admin-role")));
            RoleMatrixAuthorizationPlugin.getConfig().save();
        }
        put("A", account(Token.create("t", PW, null, null)));
        put("A/B", account(Token.create("u", PW, null, null)));
        Authentication a = signIn("A/ci");
        Authentication b = signIn("A/B/ci");
        assertTrue(j.getACL().hasPermission2(a, Jenkins.READ));
        assertTrue(folder("A").getACL().hasPermission2(a, Item.READ));
        assertFalse(folder("A/B").getACL().hasPermission2(a, Item.READ));
        // The nested account may discover its parent folder, and only DISCOVER is checked there.
        assertTrue(folder("A").getACL().hasPermission2(b, Item.DISCOVER));
        assertTrue(folder("A/B").getACL().hasPermission2(b, Item.READ));
        // Reading a folder does not include seeing its groups.
        assertFalse(folder("A").getACL().hasPermission2(a, Group.VIEW));
    }

    /** Requests signed in with a token skip the crumb check (TokenCrumbExclusion); a user's do not. */
    @Test
    void tokenSkipsCrumb() throws Exception {
        put(null, account(Token.create("t", PW, null, null)));
        CrumbExclusion exclusion = ExtensionList.lookup(ServiceAccountAuthenticator.TokenCrumbExclusion.class).get(0);
        List<String> passed = new ArrayList<>();
        FilterChain chain = (req, rsp) -> passed.add("chain");
        try (ACLContext ctx = as("alice")) {
            // A user's request is not excluded, and the chain is not called.
            assertFalse(exclusion.process(null, null, chain));
        }
        try (ACLContext ctx = ACL.as2(signIn("ci"))) {
            assertTrue(exclusion.process(null, null, chain));
        }
        // The chain ran exactly once, for the token session.
        assertEquals(List.of("chain"), passed);
    }
}
