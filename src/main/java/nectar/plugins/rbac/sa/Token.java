package nectar.plugins.rbac.sa;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;

/**
 * A token of a {@link ServiceAccount}. Only the SHA-256 hash of its password is kept; the password
 * itself is shown once, when the token is created.
 *
 * @param id unique within the account; also used as a file name by {@link LastUsedTracker}
 * @param expiration null if the token never expires
 * @param creator the name of the user who created the token
 */
@ExportedBean
public record Token(String id, SHA256 sha256, @CheckForNull String description, @CheckForNull Instant expiration, Instant created, @CheckForNull String creator) implements Serializable {

    /**
     * {@link ServiceAccountAuthenticator} only looks at passwords starting with this.
     */
    private static final String PASSWORD_PREFIX = "cloudbees_ci_sa_";

    /**
     * A single shared generator; SecureRandom can be used by several threads at once.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    @Exported
    public String id() {
        return id;
    }

    @Override
    @Exported
    public String description() {
        return description;
    }

    @Override
    @Exported
    public String creator() {
        return creator;
    }

    /**
     * A new random password: the prefix the authenticator looks for, then 32 random bytes in hex.
     */
    public static String newPassword() {
        // 32 bytes make 64 lower-case hex digits, so with the 16-character prefix the password is
        // 80 characters long.
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        return PASSWORD_PREFIX + HexFormat.of().formatHex(secret);
    }

    /**
     * A new token for the given password, created now by the current user.
     *
     * @param id the token id, or null for a new random one
     * @param expiration null if the token never expires
     */
    public static Token create(@CheckForNull String id, String password, @CheckForNull String description, @CheckForNull Instant expiration) {
        // The id defaults to a random UUID; the creator is the name of the current thread's
        // authentication, whoever that is.
        return new Token(
                id != null ? id : UUID.randomUUID().toString(),
                SHA256.digest(password),
                description,
                expiration,
                Instant.now(),
                Jenkins.getAuthentication2().getName());
    }

    /**
     * True if the password is the one of this token and the token has not expired.
     */
    public boolean check(String password) {
        // The hashes are compared in constant time, so the time taken does not tell how much of
        // a guess was right.
        boolean matches = MessageDigest.isEqual(sha256.bytes, SHA256.digest(password).bytes);
        // Expiration is exclusive: at the exact expiration instant the token is already refused.
        // The right password on an expired token still gives false.
        return matches && (expiration == null || Instant.now().isBefore(expiration));
    }

    /**
     * A SHA-256 hash, written as lower-case hex.
     */
    public record SHA256(byte[] bytes) implements Serializable {

        /**
         * Reads back what {@link #toString} wrote.
         */
        public static SHA256 of(String hex) {
            // parseHex throws IllegalArgumentException for an odd length or a non-hex character.
            return new SHA256(HexFormat.of().parseHex(hex));
        }

        static SHA256 digest(String text) {
            try {
                // UTF-8 is fixed, so the hash of a password does not depend on the platform
                // charset.
                return new SHA256(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform has SHA-256.
                throw new IllegalStateException(e);
            }
        }

        // A record compares arrays by identity, so equality is defined on the content here.
        @Override
        public boolean equals(Object o) {
            return o instanceof SHA256 other && Arrays.equals(bytes, other.bytes);
        }

        @Override
        public int hashCode() {
            // Content-based, to agree with equals.
            return Arrays.hashCode(bytes);
        }

        @Override
        public String toString() {
            return HexFormat.of().formatHex(bytes);
        }
    }
}
