/*
 * Records when a token was last used by touching an empty marker file named after the token id,
 * and later reads that file's modification time back. Root-level tokens keep their markers under
 * the Jenkins root directory and folder tokens under the folder's own directory, both inside the
 * .nectar-rbac-sa-last-used subdirectory. I/O errors are logged rather than thrown.
 */
package nectar.plugins.rbac.sa;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

/**
 * Utility class to track the last time the given token was used.
 */
public final class LastUsedTracker {
    private static final Logger LOGGER = Logger.getLogger(LastUsedTracker.class.getName());

    private static final String LAST_USED_DIR = ".nectar-rbac-sa-last-used";

    private LastUsedTracker() {}

    @SuppressFBWarnings(
            value = "NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",
            justification = ".parent != null here")
    public static void touchLastUsed(@NonNull String tokenId, @CheckForNull AbstractFolder<?> folder) {
        try {
            Path lastUsedFile = getLastUsedFile(tokenId, folder);
            // Parent directories are created first, since createFile fails while the marker
            // directory does not exist.
            Files.createDirectories(lastUsedFile.getParent());
            try {
                // A newly created file already carries the current time as its modification time;
                // an existing one gets its time set to now in the catch below.
                Files.createFile(lastUsedFile);
            } catch (FileAlreadyExistsException e) {
                Files.setLastModifiedTime(lastUsedFile, FileTime.from(Instant.now()));
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Failed to record last usage time for token: " + tokenId, e);
        }
    }

    public static @CheckForNull Instant getLastUsed(@NonNull String tokenId, @CheckForNull AbstractFolder<?> folder) {
        try {
            Path lastUsedFile = getLastUsedFile(tokenId, folder);
            // A missing marker means the token was never recorded as used, and this is reported as
            // null.
            if (!Files.exists(lastUsedFile)) {
                return null;
            }

            return Files.getLastModifiedTime(lastUsedFile).toInstant();
        } catch (IOException e) {
            // Read failures are logged only at FINE and also yield null, so callers cannot tell
            // them apart from an unused token.
            LOGGER.log(Level.FINE, "Failed to read last usage time for token: " + tokenId, e);
            return null;
        }
    }

    private static Path getLastUsedFile(@NonNull String tokenId, @CheckForNull AbstractFolder<?> folder) {
        Path baseDir;
        if (folder == null) {
            baseDir = Jenkins.get().getRootDir().toPath();
        } else {
            baseDir = folder.getRootDir().toPath();
        }

        // For token id abc with a null folder, this resolves to the Jenkins root directory, then
        // .nectar-rbac-sa-last-used, then abc.
        return baseDir.resolve(LAST_USED_DIR).resolve(tokenId);
    }
}
