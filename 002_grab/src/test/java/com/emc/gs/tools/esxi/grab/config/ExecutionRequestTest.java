package com.emc.gs.tools.esxi.grab.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.gs.tools.esxi.grab.GrabTestSupport;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The argument rules of CmdLineArgsProcessor and its handlers, read back through ExecutionRequest.
 */
public class ExecutionRequestTest {

    private static final String HOST = GrabTestSupport.HOST;

    @BeforeClass
    public static void startHost() throws Exception {
        GrabTestSupport.startStandIn();
    }

    private static ExecutionRequest request(String... args) {
        return new ExecutionRequest(args);
    }

    @Test
    public void completeCommandLineIsValidAndFillsTheRequest() {
        // Every switch at once. toString masks the password as two stars but keeps every other
        // argument in its order.
        ExecutionRequest request = request("-host", HOST, "-user", "root", "-password", "pw", "-legal", "-autoexec", "-debug",
                "-quiet", "-vmsupport", "-noClariion", "-symApiServer", "symapi01", "-case", "42");
        assertTrue(request.getMessages().toString(), request.isValid());
        assertEquals(HOST, request.getHost());
        assertEquals("https://" + HOST + "/sdk", request.getVSphereUrl());
        assertTrue(request.isDebugSwitch() && request.isQuietSwitch() && request.isVmSupportSwitch()
                && request.isNoClariionSwitch() && request.isSymApiServerOn());
        assertEquals("symapi01", request.getSymApiServer());
        assertEquals("42", request.getCustomerProfile().getServiceRequestNumber());
        assertTrue(request.toString().endsWith("-password ** -legal -autoexec -debug -quiet -vmsupport -noClariion"
                + " -symApiServer symapi01 -case 42"));
    }

    @Test
    public void requiredSwitchesAreReportedWhenMissingOrFollowedByASwitch() {
        // -user followed by -legal counts as missing a value, so all three required switches are
        // reported, in the order host, user, password.
        ExecutionRequest request = request("-user", "-legal");
        assertFalse(request.isValid());
        assertEquals(Arrays.asList("-host must be specified using a valid IP Address", "-user must be specified",
                "-password must be specified"), request.getMessages());
    }

    @Test
    public void hostMustResolveAndAnswerHttp() {
        assertTrue(request("-host", "no-such-host.invalid").getMessages()
                .contains("Invalid host specified, please use a valid IP Address: no-such-host.invalid"));
        assertTrue(request("-host", "127.0.0.9").getMessages()
                .contains("Could not open connection to host via http. (http://<host>)127.0.0.9"));
    }

    @Test
    public void repeatedAndUnknownSwitchesAreReportedIgnoringCase() {
        // Switch names are compared ignoring case, so -QUIET repeats -Quiet and is reported under
        // its second spelling. The unknown switch is reported once as invalid and then again as
        // repeated, in that order.
        ExecutionRequest request = request("-host", HOST, "-user", "a", "-password", "b", "-Quiet", "-QUIET", "-nope", "-nope");
        assertEquals(Arrays.asList("-QUIET cannot be specified more than once", "-nope Is not a valid switch.",
                "-nope cannot be specified more than once"), request.getMessages());
    }

    @Test
    public void switchCombinationsAreChecked() {
        // -autoexec requires -legal, and -passwordPrompt excludes -password.
        assertTrue(request("-host", HOST, "-user", "a", "-password", "b", "-autoexec").getMessages()
                .contains("-legal is mandatory when -autoexec specified"));
        assertTrue(request("-host", HOST, "-user", "a", "-password", "b", "-passwordPrompt").getMessages()
                .contains("Cannot specify -passwordPrompt and -password together"));
    }

    @Test
    public void clariionAddressesAreValidatedAndKeptOnce() {
        ExecutionRequest request = request("-clariionIP", "10.1.1.1,10.1.1.2,10.1.1.1");
        assertEquals(Arrays.asList("10.1.1.1", "10.1.1.2"), request.getClariionSpList());
        assertFalse(request.getMessages().contains("An invalid Clariion Storage Processor IP was specified"));
        request = request("-clariionIP", "10.1.1.1,10.1.1.300,10.1.1.3");
        assertEquals(Arrays.asList("10.1.1.1"), request.getClariionSpList());
        assertTrue(request.getMessages().contains("An invalid Clariion Storage Processor IP was specified"));
        assertTrue(request("-clariionIP").getMessages().contains("An invalid Clariion Storage Processor IP was specified"));
    }

    @Test
    public void outDirAndVsphereUrlAreChecked() {
        assertTrue(request("-outDir", "/no/such/folder").getMessages()
                .contains("/no/such/folder is not valid or unwritable. Specify another directory name"));
        assertTrue(request("-outDir").getMessages().contains("-outDir must have a directory name specified"));
        assertTrue(request("-host", HOST, "-vsphereUrl", "https://127.0.0.9/sdk").getMessages()
                .contains("Invalid vSphere url specified https://127.0.0.9/sdk"));
        assertTrue(request("-vsphereUrl", "-quiet").getMessages().contains("Invalid Empty vSphere url specified"));
        assertEquals("https://" + HOST + "/sdk", request("-vsphereUrl", "https://" + HOST + "/sdk").getVSphereUrl());
    }

    @Test
    public void helpAndVersionAreValidWhateverElseIsWrong() {
        // -h or -v makes the request valid even next to an unknown switch. No arguments at all
        // means help, and -v alone leaves the host null.
        assertTrue(request("-h", "-bogus").isValid());
        assertTrue(request("-v").isValid());
        assertTrue(request().isHelpSwitch());
        assertNull(request("-v").getHost());
    }
}
