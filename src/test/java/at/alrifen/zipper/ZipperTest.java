/*
 * Tests drive the zip command line end to end by calling Zipper.main with arguments and then
 * checking the archive's file entries and the printed log. Before each test, makeProject builds a
 * fresh tree under the JUnit temp folder with a.txt, sub/b.txt and target/c.class. The run helper
 * sends stdout and stderr into one buffer and returns it, and entries lists the archive's files in
 * sorted order. ZIP_IGNORE resolves against the working directory, not tmp, so it outlives each
 * test; the tests that depend on its content delete or rewrite it first.
 */
package at.alrifen.zipper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ZipperTest
{
    @TempDir
    Path tmp;
    /**
     * Set again for each test by makeProject, so every test starts from the same three files.
     */
    Path proj;

    @BeforeEach
    void makeProject() throws IOException
    {
        proj = tmp.resolve("proj");
        write(proj.resolve("a.txt"));
        write(proj.resolve("sub/b.txt"));
        // Files under target show whether a "target" rule kept that folder out of the archive.
        write(proj.resolve("target/c.class"));
    }

    /**
     * With no lines the file is created empty; otherwise each line is written followed by a line
     * separator.
     */
    static void write(Path file, String... lines) throws IOException
    {
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines));
    }

    /** Runs Zipper.main as a user would and returns what it printed to stdout and stderr. */
    static String run(String... args) throws Throwable
    {
        // Declared as Throwable because Executable.execute may throw any Throwable, which the test
        // then reports.
        return capture(() -> Zipper.main(args));
    }

    static String capture(Executable call) throws Throwable
    {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush, with both streams sharing one buffer, keeps normal and warning output in the
        // order it was printed.
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            call.execute();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buffer.toString();
    }

    static List<String> entries(Path zip) throws IOException
    {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // Directory entries are dropped and names are sorted, so the comparison does not
            // depend on walk order or on folder entries.
            List<String> names = zipFile.stream().filter(e -> !e.isDirectory()).map(e -> e.getName()).collect(Collectors.toList());
            Collections.sort(names);
            return names;
        }
    }

    @Test
    void zipsFolderUnderItsNameIntoNewParentFolders() throws Throwable
    {
        Path zip = tmp.resolve("out/new/a.zip");
        String output = run("-input", proj.toString(), "-output", zip.toString());
        assertEquals(List.of("proj/a.txt", "proj/sub/b.txt"), entries(zip));
        assertTrue(output.contains("compressing   /proj/sub/b.txt"), output);
        assertTrue(output.contains("WalkerResult{"), output);
    }

    @Test
    void withoutOutputWritesArchiveBesideInput() throws Throwable
    {
        run("-input", proj.toString());
        assertEquals(List.of("proj/a.txt", "proj/sub/b.txt"), entries(tmp.resolve("proj.zip")));
    }

    @Test
    void ignoreFileGlobsLeaveOutFilesAndFolders() throws Throwable
    {
        Path ignore = tmp.resolve("ignore");
        // "#keep" is a comment line and the empty line is skipped, so a file named #keep stays.
        // "sub" drops the folder, and b.txt inside it is never counted. "*.txt" drops a.txt, so
        // one file and one directory are reported excluded.
        write(ignore, "#keep", "", "sub", "*.txt");
        write(proj.resolve("#keep"));
        String output = run("-input", proj.toString(), "-output", tmp.resolve("a.zip").toString(), "-ignoreFile", ignore.toString());
        assertEquals(List.of("proj/#keep", "proj/target/c.class"), entries(tmp.resolve("a.zip")));
        assertTrue(output.contains("exclude <DIR> [" + proj.resolve("sub") + "]"), output);
        assertTrue(output.contains("exclude       [" + proj.resolve("a.txt") + "]"), output);
        assertTrue(output.contains("files excluded=1"), output);
        assertTrue(output.contains("directories excluded=1"), output);
    }

    @Test
    void missingZipIgnoreIsWrittenAndUsed() throws Throwable
    {
        // Deleting the file first forces the run to write the default ignore list, whose "target"
        // entry then keeps c.class out.
        Path zipIgnore = Paths.get(Zipper.ZIP_IGNORE).toAbsolutePath();
        Files.deleteIfExists(zipIgnore);
        run("-input", proj.toString(), "-output", tmp.resolve("a.zip").toString());
        assertTrue(Files.readAllLines(zipIgnore).containsAll(List.of(".idea", "target", "logs", "bin")));
        assertEquals(List.of("proj/a.txt", "proj/sub/b.txt"), entries(tmp.resolve("a.zip")));
    }

    @Test
    void missingOrRulelessIgnoreFileLeavesOutNothingAndKeepsZipIgnore() throws Throwable
    {
        Path zipIgnore = Paths.get(Zipper.ZIP_IGNORE).toAbsolutePath();
        write(zipIgnore, "sub");
        // A missing ignore file excludes nothing and must leave the existing ZIP_IGNORE content
        // ("sub") untouched.
        run("-input", proj.toString(), "-output", tmp.resolve("a.zip").toString(), "-ignoreFile", tmp.resolve("missing").toString());
        assertEquals(List.of("sub"), Files.readAllLines(zipIgnore));
        Path ignore = tmp.resolve("ignore");
        // A file holding only a comment and a blank line yields no rules, so all three files are
        // archived.
        write(ignore, "# nur Kommentar", "");
        run("-input", proj.toString(), "-output", tmp.resolve("b.zip").toString(), "-ignoreFile", ignore.toString());
        List<String> all = List.of("proj/a.txt", "proj/sub/b.txt", "proj/target/c.class");
        assertEquals(all, entries(tmp.resolve("a.zip")));
        assertEquals(all, entries(tmp.resolve("b.zip")));
    }

    @Test
    void zipDirSetsFolderInArchive() throws Throwable
    {
        // Without -output the archive is still proj.zip beside the input, but its entries are put
        // under "base/" instead of "proj/".
        run("-input", proj.toString(), "-zipDir", "base");
        assertEquals(List.of("base/a.txt", "base/sub/b.txt"), entries(tmp.resolve("proj.zip")));
    }

    @Test
    void existingOutputIsKeptAndArchiveNumbered() throws Throwable
    {
        Path zip = tmp.resolve("a.zip");
        // The existing a.zip is plain text, not an archive. It must stay byte for byte, while the
        // first run writes a(1).zip and the second writes a(2).zip.
        write(zip, "keep");
        byte[] before = Files.readAllBytes(zip);
        run("-input", proj.toString(), "-output", zip.toString());
        run("-input", proj.toString(), "-output", zip.toString());
        assertArrayEquals(before, Files.readAllBytes(zip));
        assertTrue(Files.exists(tmp.resolve("a(1).zip")));
        assertTrue(Files.exists(tmp.resolve("a(2).zip")));
    }

    @Test
    void outputFolderGetsNumberedArchiveInside() throws Throwable
    {
        Path outdir = Files.createDirectories(tmp.resolve("outdir"));
        // The first run writes outdir/proj.zip and the second, finding it taken, writes
        // proj(1).zip.
        run("-input", proj.toString(), "-output", outdir.toString());
        run("-input", proj.toString(), "-output", outdir.toString());
        assertEquals(List.of("proj/a.txt", "proj/sub/b.txt"), entries(outdir.resolve("proj.zip")));
        assertTrue(Files.exists(outdir.resolve("proj(1).zip")));
    }

    @Test
    void archiveInsideInputIsNotZippedIntoItself() throws Throwable
    {
        // The output lies inside the tree being walked, yet self.zip must not show up among its
        // own entries.
        Path zip = proj.resolve("self.zip");
        run("-input", proj.toString(), "-output", zip.toString());
        assertEquals(List.of("proj/a.txt", "proj/sub/b.txt"), entries(zip));
    }

    @Test
    void openWithoutDesktopWarnsAndStillWritesArchive() throws Throwable
    {
        // Expects the warning, so the test relies on Desktop.open being unsupported where the
        // tests run.
        String output = run("-input", proj.toString(), "-open", "true");
        assertTrue(output.contains("WARN at.alrifen.zipper.Zipper - Desktop.getDesktop().open(...) not supported"), output);
        assertEquals(List.of("proj/a.txt", "proj/sub/b.txt"), entries(tmp.resolve("proj.zip")));
    }

    @Test
    void helpAndOddArgumentsPrintUsage() throws Throwable
    {
        String help = run("-help");
        assertTrue(help.startsWith("usage: java -jar zipper.jar [ARGUMENTE]"), help);
        assertTrue(help.contains("\t" + Zipper.ARG_ZIP_DIR + "\t"), help);
        // -input with no value is an odd argument count, so usage is printed and no proj.zip may
        // be created.
        String output = run("-input");
        assertTrue(output.startsWith("Falsche Anzahl an Argumenten!\nusage:"), output);
        assertFalse(Files.exists(tmp.resolve("proj.zip")));
    }

    @Test
    void walkWithoutActionPrintsEachFile() throws Throwable
    {
        // A one-element array lets the lambda hand back the walk result.
        WalkerResult[] result = new WalkerResult[1];
        // With a null action each visited file path is printed. The glob "*target" excludes the
        // target folder, leaving a.txt and sub/b.txt, so files total=2.
        String output = capture(() -> result[0] = FileWalker.walk(proj, null, "*target"));
        assertTrue(output.contains(proj.resolve("sub/b.txt") + System.lineSeparator()), output);
        assertTrue(output.contains("exclude <DIR> [" + proj.resolve("target") + "]"), output);
        assertTrue(result[0].toString().contains("files total=2"), result[0].toString());
    }
}
