/*
 * Runs the RemoveUnModify command-line tool end to end and checks what it prints and which files
 * remain. Each test builds old and new folder trees under a JUnit temporary directory and calls
 * main through run, which captures standard output. The first test expects a new file to be
 * deleted when its content matches any old file, whatever its path, and folders emptied by this to
 * be removed. The old tree stays unchanged. The second expects bad arguments or missing folders to
 * print a message and delete nothing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoveUnModifyTest {

    /**
     * JUnit supplies a fresh directory for each test, so the old and new trees of one test never
     * affect another.
     */
    @TempDir
    Path tmp;

    private static Path write(Path file, String content) throws IOException {
        // Parent folders are created first so that nested paths such as sub/c.txt can be written
        // in a single call.
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer, and the finally block restores System.out
        // even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            RemoveUnModify.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void deletesUnchangedFilesAndEmptiedFolders() throws IOException {
        Path oldDir = tmp.resolve("old");
        Path newDir = tmp.resolve("new");
        Path oldA = write(oldDir.resolve("a.txt"), "alpha");
        write(oldDir.resolve("b.txt"), "beta");
        Path oldC = write(oldDir.resolve("sub/c.txt"), "gamma");

        // This has the same content as old sub/c.txt at another path, so it should be deleted
        // along with its emptied x/y folders.
        Path moved = write(newDir.resolve("x/y/renamed.txt"), "gamma");
        Path same = write(newDir.resolve("a.txt"), "alpha");
        Path changed = write(newDir.resolve("b.txt"), "beta changed");
        Path added = write(newDir.resolve("d.txt"), "delta");
        // This matches old b.txt by content but not by name, while keep/new.txt is new, so keep
        // should survive with only new.txt.
        Path keptUnchanged = write(newDir.resolve("keep/old.txt"), "beta");
        Path keptNew = write(newDir.resolve("keep/new.txt"), "epsilon");
        // A write-only file, which no one can read, not even root, sits in both folders.
        Path unreadable = Path.of("/proc/sys/vm/drop_caches");
        Files.createSymbolicLink(oldDir.resolve("locked"), unreadable);
        Path locked = Files.createSymbolicLink(newDir.resolve("locked"), unreadable);

        String output = run("-n", newDir.toString(), "-o", oldDir.toString());

        assertEquals("all success !", output.trim());
        assertFalse(Files.exists(moved));
        assertFalse(Files.exists(newDir.resolve("x")));
        assertFalse(Files.exists(same));
        assertFalse(Files.exists(keptUnchanged));
        assertTrue(Files.exists(changed));
        assertTrue(Files.exists(added));
        assertTrue(Files.exists(keptNew));
        // The link is expected to remain even though both folders hold an identical link.
        assertTrue(Files.isSymbolicLink(locked));
        assertTrue(Files.isDirectory(newDir));
        assertEquals("alpha", Files.readString(oldA));
        assertEquals("gamma", Files.readString(oldC));
        assertEquals("beta", Files.readString(oldDir.resolve("b.txt")));
    }

    @Test
    void wrongArgumentsAndMissingFoldersDeleteNothing() throws IOException {
        Path oldDir = tmp.resolve("old");
        Path newDir = tmp.resolve("new");
        write(oldDir.resolve("a.txt"), "alpha");
        Path same = write(newDir.resolve("a.txt"), "alpha");
        String missing = tmp.resolve("missing").toString();

        String tooFew = run("-n", newDir.toString(), "-o");
        // With the flags reversed, the run gets the usage text, so -n must come before -o.
        String swapped = run("-o", oldDir.toString(), "-n", newDir.toString());
        for (String output : new String[] {tooFew, swapped}) {
            assertTrue(output.startsWith("error,you can use like this :"), output);
            assertTrue(output.contains(" -n NewFolderPath -o OldFolderPath"), output);
        }
        assertEquals("NewFolder does not exists !",
                run("-n", missing, "-o", oldDir.toString()).trim());
        assertEquals("OldFolder does not exists !",
                run("-n", newDir.toString(), "-o", missing).trim());
        // After all four failed runs, the matching new file has not been deleted.
        assertTrue(Files.exists(same));
    }
}
