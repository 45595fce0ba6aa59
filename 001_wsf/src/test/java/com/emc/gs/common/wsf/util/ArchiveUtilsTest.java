/*
 * Builds real archives with the zip, tar and gzip commands, then extracts them with ArchiveUtils.
 * The tests check that isAnArchive recognises each kind and that the file inside comes out
 * unchanged. Those tools must be on the path. Each extraction goes to its own new temporary
 * folder, so the results of different kinds cannot mix.
 */
package com.emc.gs.common.wsf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.gs.common.wsf.oscmd.OsCommandRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Telling and extracting zip, tar.gz, gz and tar archives.
 */
public class ArchiveUtilsTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void everyArchiveKindIsExtractedIntoTheDestination() throws Exception {
        File source = Files.createTempDirectory("archives").toFile();
        File data = new File(source, "data");
        data.mkdir();
        Files.write(new File(data, "a.txt").toPath(), "alpha\n".getBytes(StandardCharsets.UTF_8));
        // All three archives hold the data folder itself, so the file comes out as data/a.txt.
        OsCommandRunner.runCommand(source, "zip", "-qr", "data.zip", "data");
        OsCommandRunner.runCommand(source, "tar", "czf", "data.tar.gz", "data");
        OsCommandRunner.runCommand(source, "tar", "cf", "data.tar", "data");
        // With -k, gzip keeps a.txt next to the new a.txt.gz.
        OsCommandRunner.runCommand(data, "gzip", "-k", "a.txt");
        for (String name : new String[] { "data.zip", "data.tar.gz", "data.tar" }) {
            File destination = Files.createTempDirectory("extracted").toFile();
            assertTrue(ArchiveUtils.isAnArchive(new File(source, name)));
            ArchiveUtils.extract(new File(source, name), destination);
            assertEquals(name, "alpha\n", read(new File(destination, "data/a.txt")));
        }
        File destination = Files.createTempDirectory("extracted").toFile();
        // A plain gzip file extracts to its name without .gz, placed directly in the destination,
        // and the source file is kept.
        ArchiveUtils.extract(new File(data, "a.txt.gz"), destination);
        assertEquals("alpha\n", read(new File(destination, "a.txt")));
        assertTrue(new File(data, "a.txt.gz").exists());
    }

    @Test
    public void otherFilesAreNoArchivesAndABrokenArchiveFails() throws Exception {
        assertFalse(ArchiveUtils.isAnArchive(new File("notes.txt")));
        assertFalse(ArchiveUtils.isAnArchive(new File("README")));
        // An empty file named .zip makes the external extract command fail, and that command's
        // exit-value message reaches the caller.
        File broken = File.createTempFile("broken", ".zip");
        try {
            ArchiveUtils.extract(broken, Files.createTempDirectory("extracted").toFile());
            throw new AssertionError("broken archive extracted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Failed with exit value"));
        }
    }
}
