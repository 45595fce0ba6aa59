/*
 * Starts the grab as a real process against a test host served by GrabTestSupport and checks what
 * it leaves behind. A full run must leave one zip in outputs holding a file for each configured
 * accessor, along with logs, reports, storage tool outputs and a well-formed index page. Other
 * runs check a refused agreement, the customer profile questions, a wrong password, an unsupported
 * storage tool revision and an unsupported host version. Each test uses a new folder. The shared
 * host is started once for the class, and the older host only inside its own test.
 */
package com.emc.gs.tools.esxi.grab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.gs.tools.esxi.grab.GrabTestSupport.Run;
import com.emc.gs.tools.esxi.grab.config.XmlAccessorConfigDetails;
import com.emc.gs.tools.esxi.grab.config.XmlConfigurator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.esxi.EsxiStandIn;

/**
 * Whole runs of the grab against the ESXi stand-in, as a user starts them.
 */
public class GrabRunTest {

    private static final String HOST = GrabTestSupport.HOST;

    @BeforeClass
    public static void startHost() throws Exception {
        // Started once for all tests; every test but one connects to this host.
        GrabTestSupport.startStandIn();
    }

    @Test
    public void fullRunLeavesOnlyTheZipOfEverythingCollected() throws Exception {
        File folder = GrabTestSupport.newFolder();
        // Runs with no console input and every optional collection switched on, so the zip below
        // holds each kind of output.
        Run run = GrabTestSupport.runGrab(folder, "", "-host", HOST, "-user", GrabTestSupport.USER, "-password",
                GrabTestSupport.PASSWORD, "-legal", "-autoexec", "-vmsupport", "-debug", "-symApiServer", "symapi01");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("THANK YOU FOR USING EMCGrab."));
        File[] outputs = new File(folder, "outputs").listFiles();
        // Only the zip remains in outputs after the run.
        assertEquals(1, outputs.length);
        assertTrue(outputs[0].getName().endsWith("_ESXi_emcgrab_full_CC0000000000.zip"));

        Map<String, String> zip = read(outputs[0]);
        // All entries share one top folder, whose name is taken from the first entry and must
        // start with the prefix asserted below.
        String root = zip.keySet().iterator().next().split("/")[0];
        assertTrue(root, root.startsWith("CC0000000000-esxi01.standin.local-"));
        for (XmlAccessorConfigDetails accessor : XmlConfigurator.getConfiguredVimAccessors()) {
            // Accessors of the DiagnosticLog class are skipped in this check.
            if (!accessor.getClassName().endsWith(".DiagnosticLog")) {
                assertTrue(accessor.getOutputFile(), zip.containsKey(root + "/" + accessor.getOutputFile()));
            }
        }
        for (String name : new String[] { "host/log/hostd.log", "host/log/vmkernel.log", "host/VMWARE_EthernetPort.txt",
                "index.txt", "EMC_LEGAL_NOTICE.txt", "History", "customer.profile", "debug.log", "error_report.txt", "vmsupport-1.tgz",
                "clariion/127.0.0.22/naviseccli_getagent.txt", "se/symcli_-def.txt" }) {
            assertTrue(name, zip.containsKey(root + "/" + name));
        }
        String systemInfo = zip.get(root + "/host/SystemInfo.txt");
        assertTrue(systemInfo, systemInfo.contains("# Hostname : esxi01.standin.local"));
        assertTrue(systemInfo, systemInfo.contains("SystemInfo-HostModel: PowerEdge R710"));
        assertTrue(zip.get(root + "/host/log/hostd.log").contains("Host service started"));
        assertTrue(zip.get(root + "/emcgrab.txt").contains("Grab folder Created"));
        assertTrue(zip.get(root + "/host/VMWARE_EthernetPort.txt").contains("VMWARE_EthernetPort-1-DeviceID: \"vmnic1\""));
        String hostXml = zip.get(root + "/host/xml/host.xml");
        assertTrue(hostXml, hostXml.contains("<ipAddress>192.0.2.10</ipAddress>"));
        assertTrue(hostXml, hostXml.contains("<maxLun>256</maxLun>"));
        String index = zip.get(root + "/index.html");
        // Every <TR> needs a matching </TR>: splitting with limit -1 keeps trailing empty parts,
        // so equal piece counts mean equal tag counts; for example, "a<TR>b</TR>" splits into two
        // pieces for each tag.
        assertEquals(index.split("<TR>", -1).length, index.split("</TR>", -1).length);
        // TABLE> occurs twice, once in <TABLE> and once in </TABLE>, so the page holds exactly one
        // table.
        assertEquals(2, index.split("TABLE>", -1).length - 1);
        // The page must end by closing the last cell, row and table, with the platform's line
        // separator before </TABLE>.
        assertTrue(index, index.trim().endsWith("</TD></TR>" + System.lineSeparator() + "</TABLE>"));
        assertTrue(index, index.contains("<a href=host/xml/host.xml>host.xml</a></TD>"));
    }

    @Test
    public void unsupportedNaviseccliLeavesTheStorageProcessorsUncollected() throws Exception {
        // Makes a command that prints this revision line, which the run must treat as an
        // unsupported revision.
        String cli = GrabTestSupport.naviPrinting("@(#)Navisphere CLI Revision 6.2 (Build 5)");
        // The new folder goes first on PATH and the usual stubs folder is removed, so only the
        // old-revision tool can be found.
        String path = cli + ":" + System.getenv("PATH").replace(GrabTestSupport.stubs("bin").getPath() + ":", "");
        File folder = GrabTestSupport.newFolder();
        Run run = GrabTestSupport.runGrab(folder, "", Collections.singletonMap("PATH", path), "-host", HOST, "-user",
                GrabTestSupport.USER, "-password", GrabTestSupport.PASSWORD, "-legal", "-autoexec", "-clariionIP", "127.0.0.21");
        // The unsupported tool does not fail the run: it exits 0, and the zip has no entry under
        // clariion.
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("your installed version of navi(sec)cli not supported"));
        for (String entry : read(new File(folder, "outputs").listFiles()[0]).keySet()) {
            assertFalse(entry, entry.contains("/clariion/"));
        }
    }

    @Test
    public void refusedAgreementEndsTheRun() throws Exception {
        File folder = GrabTestSupport.newFolder();
        // Answering n to the legal notice ends the run with exit 0, before any outputs folder is
        // made.
        Run run = GrabTestSupport.runGrab(folder, "n\n", "-host", HOST, "-user", "root", "-password", "x");
        assertEquals(0, run.exitCode);
        assertTrue(run.output, run.output.contains("LEGAL NOTICE"));
        assertTrue(run.output, run.output.contains("UNFORTUNATELY, YOU CAN'T RUN EMCGrab"));
        assertFalse(new File(folder, "outputs").exists());
    }

    @Test
    public void acceptedAgreementAndAskedProfileLeadToTheLoginWhichRefusesAWrongPassword() throws Exception {
        File folder = GrabTestSupport.newFolder();
        // The console lines answer the agreement and then the profile questions in order; the
        // answers are echoed back and saved in customer.profile, together with the party number
        // from the command line.
        Run run = GrabTestSupport.runGrab(folder, "yes\nACME\nJo\n555\njo@example.com\n77\n", "-host", HOST, "-user", "root",
                "-password", "wrong", "-party", "1");
        assertEquals(1, run.exitCode);
        assertTrue(run.output, run.output.contains("Please Enter Customer Company Name: "));
        assertTrue(run.output, run.output.contains("Customer Company Name: ACME"));
        assertTrue(run.output, run.output.contains("Service Request Number: 77"));
        String profile = new String(Files.readAllBytes(new File(folder, "customer.profile").toPath()), "UTF-8");
        assertTrue(profile, profile.contains("CUSTOMER_ID=ACME") && profile.contains("PARTY_NUMBER=1"));
        // The wrong password ends the run with exit 1, and outputs is created but left empty.
        assertTrue(run.output, run.output.contains("Could not open a connection to the ESXi host. Check user and password."));
        assertEquals(0, new File(folder, "outputs").list().length);
    }

    @Test
    public void unsupportedHostVersionIsNotCollectedAndQuietPrintsNoProgress() throws Exception {
        // A second host on its own address, whose reply reports an older version; it is stopped in
        // finally so no other test reaches it.
        EsxiStandIn oldHost = GrabTestSupport.startStandIn("127.0.0.3", "<version>5.1.0</version>", "<version>3.5.0</version>");
        try {
            File folder = GrabTestSupport.newFolder();
            Run run = GrabTestSupport.runGrab(folder, "", "-host", "127.0.0.3", "-user", GrabTestSupport.USER, "-password",
                    GrabTestSupport.PASSWORD, "-legal", "-autoexec", "-quiet");
            assertEquals(0, run.exitCode);
            assertTrue(run.output, run.output.contains("This ESXi version is not supported. OS: VMware ESXi 3.5.0"));
            assertFalse(run.output, run.output.contains("Command line options"));
            assertFalse(run.output, run.output.contains("Cleaning temporary data"));
            assertEquals(0, new File(folder, "outputs").list().length);
        } finally {
            oldHost.stop();
        }
    }

    /**
     * Reads every entry of the zip into a map from entry name to its UTF-8 text.
     */
    private static Map<String, String> read(File zipFile) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        ZipFile zip = new ZipFile(zipFile);
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            InputStream in = zip.getInputStream(entry);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops on -1 at the end of the entry; read returns at least one byte for a
            // non-empty buffer until then, so 0 never ends it early.
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            entries.put(entry.getName(), bytes.toString("UTF-8"));
        }
        zip.close();
        return entries;
    }
}
