/*
 * Installs bundled game resources in a "mod-builtin" container under a storage root, and replaces
 * them only when the expected 64-digit lowercase hex identity differs from the one recorded beside
 * the installed tree. prepare first runs recover to finish or undo an interrupted swap. It then
 * has the caller's Copier fill a staging directory, checks the directory for Sango.PAK or
 * Sango.ini, and swaps the new tree and identity in by renames, keeping the old ones as backups.
 * The identity stage file marks a swap in progress. Leftovers and older top-level builtin-game
 * directories are removed afterwards.
 */
package org.tallarix.sango;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class BuiltinResources {
    private static final String INSTALLED_DIR = "game";
    private static final String STAGE_DIR = "game.next";
    private static final String BACKUP_DIR = "game.previous";
    private static final String IDENTITY_FILE = "game-resources.sha256";
    private static final String IDENTITY_STAGE = IDENTITY_FILE + ".next";
    private static final String IDENTITY_BACKUP = IDENTITY_FILE + ".previous";
    private static final String CONTAINER_DIR = "mod-builtin";

    /**
     * Receives the freshly emptied staging directory and must fill it; whatever it writes is
     * checked only by hasGameResources.
     */
    interface Copier {
        void copyTo(File target) throws IOException;
    }

    /**
     * Only looks at direct children, matching either name case-insensitively; a missing or
     * unreadable directory gives null from listFiles and so false.
     */
    static boolean hasGameResources(File directory) {
        File[] files = directory.listFiles();
        if (files == null) return false;
        for (File file : files) {
            if (file.isFile() && (file.getName().equalsIgnoreCase("Sango.PAK") || file.getName().equalsIgnoreCase("Sango.ini"))) return true;
        }
        return false;
    }

    /**
     * Yields "" when the identity file is missing, the installed tree lacks its marker files, the
     * file is over 128 bytes or the trimmed text is not exactly 64 lowercase hex digits; prepare's
     * identity always matches that pattern, so any of these cases forces a reinstall.
     */
    private static String installedIdentity(File root) throws IOException {
        File identity = new File(root, IDENTITY_FILE);
        if (!identity.isFile() || !hasGameResources(new File(root, INSTALLED_DIR))) return "";
        try (FileInputStream input = new FileInputStream(identity);
             ByteArrayOutputStream value = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[128];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Stops as soon as the running total would pass 128 bytes, so an oversized file
                // reads as no identity instead of being loaded whole.
                if (value.size() + count > 128) return "";
                value.write(buffer, 0, count);
            }
            String text = new String(value.toByteArray(), StandardCharsets.UTF_8).trim();
            return text.matches("[0-9a-f]{64}") ? text : "";
        }
    }

    /**
     * Refuses any path whose canonical form is not strictly inside root, including root itself
     * because a separator is appended; canonical paths resolve links, so a link pointing outside
     * root also throws. A missing item is a no-op.
     */
    static void deleteTree(File item, File root) throws IOException {
        if (!item.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            throw new IOException("Unsafe builtin resource cleanup path");
        }
        File[] children = item.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child, root);
        }
        if (item.exists() && !item.delete()) {
            throw new IOException("Cannot clean builtin resources: " + item);
        }
    }

    /**
     * Rename only, with no copy fallback, so source and destination must be on the same
     * filesystem.
     */
    static void move(File source, File destination) throws IOException {
        if (!source.renameTo(destination)) {
            throw new IOException("Cannot move builtin resources: " + source + " -> " + destination);
        }
    }

    /**
     * The stage file exists only from its write until its final rename, so finding it means the
     * swap was cut short: the backup tree and identity replace the current ones, then staging and
     * the stage file go. Without it, a backup is restored only when no installed tree exists, so a
     * finished swap whose backup was never removed is left alone.
     */
    private static void recover(File container) throws IOException {
        final File directory = new File(container, INSTALLED_DIR);
        File staging = new File(container, STAGE_DIR);
        File backup = new File(container, BACKUP_DIR);
        File identity = new File(container, IDENTITY_FILE);
        File identityStage = new File(container, IDENTITY_STAGE);
        File identityBackup = new File(container, IDENTITY_BACKUP);

        if (identityStage.exists()) {
            if (backup.exists()) {
                // The half-installed tree is removed first because a rename onto an existing
                // directory fails.
                deleteTree(directory, container);
                move(backup, directory);
            }
            if (identityBackup.isFile()) {
                deleteTree(identity, container);
                move(identityBackup, identity);
            }
            deleteTree(staging, container);
            // The stage file is deleted last, so a crash earlier in this branch leaves it in place
            // and the next call repeats the rollback.
            deleteTree(identityStage, container);
        } else if (backup.exists() && !directory.exists()) {
            move(backup, directory);
            if (identityBackup.isFile()) {
                deleteTree(identity, container);
                move(identityBackup, identity);
            }
        }
    }

    /**
     * Leaves the installed tree, its identity and the stage file untouched.
     */
    private static void cleanup(File container) throws IOException {
        deleteTree(new File(container, STAGE_DIR), container);
        deleteTree(new File(container, BACKUP_DIR), container);
        deleteTree(new File(container, IDENTITY_BACKUP), container);
    }

    static File prepare(File storageRoot, String identity, Copier copier) throws IOException {
        if (!identity.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid bundled resource identity");
        }
        File container = new File(storageRoot, CONTAINER_DIR);
        if (!container.isDirectory() && !container.mkdirs()) throw new IOException("Cannot create builtin resource container");
        File directory = new File(container, INSTALLED_DIR);
        File staging = new File(container, STAGE_DIR);
        File backup = new File(container, BACKUP_DIR);
        File identityFile = new File(container, IDENTITY_FILE);
        File identityStage = new File(container, IDENTITY_STAGE);
        File identityBackup = new File(container, IDENTITY_BACKUP);
        // Recovery runs before the identity is read, so the comparison sees a settled state rather
        // than a half-swapped one.
        recover(container);

        if (!identity.equals(installedIdentity(container))) {
            // Clearing leftovers first gives the Copier an empty staging directory and frees the
            // backup names.
            cleanup(container);
            // mkdirs returns false when the directory already exists, so that case passes through
            // the isDirectory check.
            if (!staging.mkdirs() && !staging.isDirectory()) {
                throw new IOException("Cannot create builtin resource staging directory");
            }
            copier.copyTo(staging);
            if (!hasGameResources(staging)) {
                throw new IOException("Missing bundled game resources (Sango.PAK or Sango.ini)");
            }
            // The renames below need these names free; stopping here happens before anything
            // installed has moved.
            if (backup.exists() || identityBackup.exists()) {
                throw new IOException("Builtin resource backup location is occupied");
            }
            try {
                // From this write until the final rename, the stage file's presence is what tells
                // recover the swap is unfinished.
                try (FileOutputStream output = new FileOutputStream(identityStage)) {
                    output.write(identity.getBytes(StandardCharsets.UTF_8));
                }
                // The tree is swapped before the identity, so the identity file names the new
                // resources only once the new tree is in place.
                if (directory.exists()) move(directory, backup);
                move(staging, directory);
                if (identityFile.exists()) move(identityFile, identityBackup);
                move(identityStage, identityFile);
            } catch (IOException rollbackCause) {
                try {
                    recover(container);
                } catch (IOException recoveryFailure) {
                    rollbackCause.addSuppressed(recoveryFailure);
                }
                throw rollbackCause;
            }
        }
        try {
            cleanup(container);
            // These are older, uncontained locations directly under the storage root.
            deleteTree(new File(storageRoot, "builtin-game"), storageRoot);
            deleteTree(new File(storageRoot, "builtin-game.next"), storageRoot);
            deleteTree(new File(storageRoot, "builtin-game.previous"), storageRoot);
        } catch (IOException ignored) {
            // Cleanup is retryable; resource preparation has already succeeded.
        }
        // The same installed path is returned whether or not a swap happened.
        return directory;
    }
}
