/*
 * Runs real processes through OsCommandRunner and PerlScriptExecuter and collects their output
 * with a gobbler that keeps every line. The tests need perl and sh on the path. They fix how
 * arguments and the working folder reach a script, and that a script writing to standard error
 * fails while its standard output is still delivered. They also fix that a non-zero exit fails
 * only after the given input was consumed and the output was read.
 */
package com.emc.gs.common.wsf.oscmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * OS commands and Perl scripts run through the library's runner and gobblers.
 */
public class OsCommandTest {

    /** Keeps every line of its stream. */
    private static class Lines extends StreamGobbler {
        /**
         * Filled as the gobbler reads the stream, and checked by the tests after the run returns
         * or throws.
         */
        final List<String> lines = new ArrayList<String>();

        @Override
        protected void processLine(String line) {
            lines.add(line);
        }
    }

    private static File script(String text) throws Exception {
        File script = File.createTempFile("script", ".pl");
        script.deleteOnExit();
        Files.write(script.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return script;
    }

    @Test
    public void perlScriptGetsItsArgumentsAndItsOutputReachesTheGobbler() throws Exception {
        File folder = Files.createTempDirectory("perl").toFile();
        Lines out = new Lines();
        // The argument "a b" must arrive as one argument, which the join shows, and getcwd must
        // equal the given folder; the folder is compared in canonical form because a temporary
        // folder may be reached through a link.
        new PerlScriptExecuter(folder, "perl").runScript(script("use Cwd; print join('|', @ARGV), \"\\n\", getcwd(), \"\\n\";"),
                Arrays.asList("a b", "c"), out);
        assertEquals(Arrays.asList("a b|c", folder.getCanonicalPath()), out.lines);
    }

    @Test
    public void perlScriptWritingToStandardErrorFails() throws Exception {
        File script = script("print STDERR \"warning\\n\"; print \"done\\n\";");
        Lines out = new Lines();
        try {
            // Uses the default constructor with null arguments, so the script runs with no
            // arguments at all.
            new PerlScriptExecuter().runScript(script, null, out);
            fail("stderr output passed");
        } catch (Exception e) {
            assertEquals("Perl script " + script.getAbsolutePath() + " wrote to Standard Error Output, check debug logs for details",
                    e.getMessage());
            // Standard output was still read to its end even though the run failed.
            assertEquals(Arrays.asList("done"), out.lines);
        }
    }

    @Test
    public void nonZeroExitFailsAfterTheOutputIsRead() throws Exception {
        Lines out = new Lines();
        // Takes two gobblers, the first for standard output and the second for standard error.
        OsCommandRunner.runCommand(null, out, new StreamGobblerLogger(), "sh", "-c", "echo ok");
        assertEquals(Arrays.asList("ok"), out.lines);
        Lines failing = new Lines();
        StreamGobblerLogger errors = new StreamGobblerLogger();
        try {
            // The byte array is written to the process's standard input, so read gets "input" and
            // echo prints "got input"; the exit value 3 then fails the run.
            OsCommandRunner.runCommand(null, failing, errors, "input\n".getBytes(), "sh", "-c", "read x; echo got $x; echo bad >&2; exit 3");
            fail("exit 3 passed");
        } catch (Exception e) {
            assertEquals("[sh, -c, read x; echo got $x; echo bad >&2; exit 3] Failed with exit value 3", e.getMessage());
            assertEquals(Arrays.asList("got input"), failing.lines);
            // hasBeenCalled shows that the standard-error gobbler received the "bad" line.
            assertTrue(errors.hasBeenCalled());
        }
    }
}
