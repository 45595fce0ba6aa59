/*
 * Runs the grab program as a user would, through GrabTestSupport.runGrab, each time in a new
 * folder, and checks its exit code and console output. The tests cover the version and help pages,
 * and a bad command line that reports all its problems at once. They also cover the password
 * dialog, driven on a virtual display, and the lock file that keeps a second run out of the same
 * folder. The exit codes asserted are 0 for the pages, 1 for failures and 3 for a lock that is
 * found.
 */
package com.emc.gs.tools.esxi.grab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.gs.tools.esxi.grab.GrabTestSupport.Run;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * The grab's pages, argument checks and single instance rule, run as a user runs the program.
 */
public class AppTest {

    @Test
    public void versionSwitchPrintsTheVersionPageOnly() throws Exception {
        // The second argument is the console input, and none is needed here.
        Run run = GrabTestSupport.runGrab(GrabTestSupport.newFolder(), "", "-v");
        assertEquals(0, run.exitCode);
        assertTrue(run.output, run.output.contains("Version 1.0"));
        assertFalse(run.output, run.output.contains("Usage:"));
    }

    @Test
    public void helpSwitchesAndNoArgumentsPrintTheHelpPage() throws Exception {
        // The switches -h and ? and an empty command line all print the help page, which carries
        // the version as well.
        for (String[] args : new String[][] { { "-h" }, { "?" }, {} }) {
            Run run = GrabTestSupport.runGrab(GrabTestSupport.newFolder(), "", args);
            assertEquals(0, run.exitCode);
            assertTrue(run.output, run.output.contains("Version 1.0"));
            assertTrue(run.output, run.output.contains("-symApiServer <name>"));
        }
    }

    @Test
    public void badCommandLinePrintsEveryMessageAndFails() throws Exception {
        // Every problem is reported, not just the first: a missing host, a missing password, an
        // unknown switch and a repeated one, since -user and -USER count as the same switch.
        Run run = GrabTestSupport.runGrab(GrabTestSupport.newFolder(), "", "-user", "root", "-bogus", "-USER", "x");
        assertEquals(1, run.exitCode);
        assertTrue(run.output, run.output.contains("-host must be specified using a valid IP Address"));
        assertTrue(run.output, run.output.contains("-password must be specified"));
        assertTrue(run.output, run.output.contains("-bogus Is not a valid switch."));
        assertTrue(run.output, run.output.contains("-USER cannot be specified more than once"));
    }

    @Test
    public void passwordPromptTakesThePasswordFromItsDialog() throws Exception {
        String display = ":57";
        Process xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "800x600x24").start();
        // The shell loop waits for a visible window named Input, trying up to 150 times with a
        // fifth of a second between tries, clicks into it, then types the password and presses
        // Return.
        ProcessBuilder typist = new ProcessBuilder("sh", "-c",
                "for i in $(seq 150); do xdotool search --onlyvisible --name 'Input' mousemove --window %1 170 40 click 1 && break;"
                        + " sleep 0.2; done; sleep 0.5; xdotool type --delay 50 secret && xdotool key Return");
        typist.environment().put("DISPLAY", display);
        Process typing = typist.start();
        try {
            Run run = GrabTestSupport.runGrab(GrabTestSupport.newFolder(), "", Collections.singletonMap("DISPLAY", display),
                    "-passwordPrompt", "-host", "127.0.0.9", "-user", "root");
            assertEquals(1, run.exitCode);
            assertTrue(run.output, run.output.contains("Could not open connection to host via http. (http://<host>)127.0.0.9"));
            assertFalse(run.output, run.output.contains("password must be specified"));
            assertFalse(run.output, run.output.contains("A password must be specified"));
        } finally {
            typing.destroy();
            xvfb.destroy();
        }
    }

    @Test
    public void secondRunInTheSameFolderStops() throws Exception {
        File folder = GrabTestSupport.newFolder();
        // The lock file carries random characters between its prefix and suffix, and the run still
        // treats it as a running instance.
        File.createTempFile(".GRAB", ".lock", folder);
        Run run = GrabTestSupport.runGrab(folder, "", "-v");
        // Exit 3 with no version page shows that the lock check comes before any switch is
        // handled.
        assertEquals(3, run.exitCode);
        assertTrue(run.output, run.output.contains("Detected running process or existance of .lock file"));
        assertFalse(run.output, run.output.contains("Version 1.0"));
    }
}
