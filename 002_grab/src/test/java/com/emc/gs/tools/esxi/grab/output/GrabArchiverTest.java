/*
 * Builds a grab folder holding one plain file and a symbolic link to a file that does not exist,
 * then zips it with a request built from no arguments. The zip must throw, and the collected files
 * must still be in the folder afterwards.
 */
package com.emc.gs.tools.esxi.grab.output;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.gs.tools.esxi.grab.GrabTestSupport;
import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The zip step at the end of a grab.
 */
public class GrabArchiverTest {

    @Test
    public void grabFolderStaysWhenAFileCannotBeZipped() throws Exception {
        File grabFolder = new File(GrabTestSupport.newFolder(), "grab");
        grabFolder.mkdir();
        Files.write(new File(grabFolder, "index.txt").toPath(), "collected".getBytes(StandardCharsets.UTF_8));
        // The link is dangling, so reading vmkernel.log fails while the folder is being zipped.
        Files.createSymbolicLink(new File(grabFolder, "vmkernel.log").toPath(), new File(grabFolder, "gone.log").toPath());
        try {
            GrabArchiver.zipFolder(grabFolder, new ExecutionRequest(new String[0]));
            fail("a zip without vmkernel.log was taken as made");
        } catch (Exception e) {
            assertTrue(new File(grabFolder, "index.txt").exists());
        }
    }
}
