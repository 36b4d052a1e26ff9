/*
 * Checks BuiltinResources.prepare, which installs bundled game resources under
 * root/mod-builtin/game and keeps their identity in game-resources.sha256 beside it. Each test
 * passes a 64-character identity and a Copier that writes into whatever target folder prepare
 * hands it, and a Copier that calls fail proves prepare copied nothing. The tests cover a first
 * install, a repeat with the same identity, a swap to a new identity, recovery from a swap stopped
 * midway, and refusal of a bad identity or of a copy without game files.
 */
package org.tallarix.sango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuiltinResourcesTest {
    /**
     * Lowercase identities of 64 characters; the third test shows that prepare refuses the
     * uppercased form of the same value.
     */
    private static final String FIRST = "a".repeat(64);
    private static final String SECOND = "b".repeat(64);

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private static void write(File file, String content) throws IOException {
        Files.writeString(file.toPath(), content);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    private static BuiltinResources.Copier copy(String content) {
        // Writes only Sango.ini, which is enough for prepare to accept the copy, while a copy
        // holding only readme.txt is refused in the third test.
        return target -> write(new File(target, "Sango.ini"), content);
    }

    @Test
    public void newIdentitySwapsTheCopyInAndAnUnchangedOneCopiesNothing() throws IOException {
        File root = folder.getRoot();
        File game = BuiltinResources.prepare(root, FIRST, copy("first"));
        assertEquals(game, BuiltinResources.prepare(root, FIRST, target -> fail("copied again")));
        assertEquals(game, BuiltinResources.prepare(root, SECOND, copy("second")));
        assertEquals("second", read(new File(game, "Sango.ini")));
        assertEquals(SECOND, read(new File(root, "mod-builtin/game-resources.sha256")));
        // Only the copy and the identity file may remain after the swap, so no staging or backup
        // entries are left beside them.
        String[] left = new File(root, "mod-builtin").list();
        Arrays.sort(left);
        assertArrayEquals(new String[] { "game", "game-resources.sha256" }, left);
    }

    @Test
    public void interruptedSwapIsRolledBackToThePreviousCopy() throws IOException {
        File root = folder.getRoot();
        File container = new File(root, "mod-builtin");
        File game = BuiltinResources.prepare(root, FIRST, copy("first"));
        // A swap to SECOND stopped before its commit: the new copy stands, the old one is backed up.
        write(new File(container, "game-resources.sha256.next"), SECOND);
        // Together with the .next identity written above, this moves the installed copy and its
        // identity to .previous backups and puts a new copy in place, the state a swap leaves when
        // it stops before committing.
        game.renameTo(new File(container, "game.previous"));
        new File(container, "game-resources.sha256").renameTo(new File(container, "game-resources.sha256.previous"));
        game.mkdir();
        write(new File(game, "Sango.ini"), "second");

        // With the backup present, prepare must restore the previous copy and identity and drop
        // the .next file instead of keeping the new copy, and it must not call the copier.
        BuiltinResources.prepare(root, FIRST, target -> fail("copied again"));
        assertEquals("first", read(new File(game, "Sango.ini")));
        assertEquals(FIRST, read(new File(container, "game-resources.sha256")));
        assertFalse(new File(container, "game-resources.sha256.next").exists());
    }

    @Test
    public void invalidIdentityOrCopyWithoutGameFilesIsRefusedAndTheInstalledCopyStays() throws IOException {
        File root = folder.getRoot();
        File game = BuiltinResources.prepare(root, FIRST, copy("first"));
        // The uppercased identity is refused even though the installed copy carries its lowercase
        // form.
        assertThrows(IOException.class, () -> BuiltinResources.prepare(root, FIRST.toUpperCase(), copy("upper")));
        assertThrows(IOException.class, () -> BuiltinResources.prepare(root, SECOND,
                target -> write(new File(target, "readme.txt"), "no game files")));
        assertEquals("first", read(new File(game, "Sango.ini")));
        assertEquals(FIRST, read(new File(root, "mod-builtin/game-resources.sha256")));
    }
}
