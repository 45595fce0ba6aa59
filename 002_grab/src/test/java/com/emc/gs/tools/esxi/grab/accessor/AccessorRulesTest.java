package com.emc.gs.tools.esxi.grab.accessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.gs.tools.esxi.grab.GrabTestSupport;
import com.emc.gs.tools.esxi.grab.accessor.cim.SblimCIMAccessor;
import com.emc.gs.tools.esxi.grab.accessor.vsphere.DiagnosticLog;
import com.emc.gs.tools.esxi.grab.accessor.vsphere.EsxcfgMpathList;
import com.emc.gs.tools.esxi.grab.accessor.vsphere.HostBusAdapterInfo;
import com.emc.gs.tools.esxi.grab.accessor.vsphere.PerformanceMetric;
import com.emc.gs.tools.esxi.grab.accessor.vsphere.ScsiTopologyInfo;
import com.emc.gs.tools.esxi.grab.accessor.vsphere.VirtualMachineInfo;
import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.config.XmlAccessorConfigDetails;
import com.emc.gs.tools.esxi.grab.connection.LogBundleTaskManager;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.emc.gs.tools.esxi.grab.output.Downloader;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.esxi.EsxiStandIn;

/**
 * Rules the collection rests on, through the accessors against a stand-in whose vmkernel log is
 * longer than one page, whose second VM has a raw device mapping, whose iSCSI target name ends in a
 * short part, one of whose counters has no samples and whose log bundle tasks end in error.
 */
public class AccessorRulesTest {

    private static final String HOST = "127.0.0.4";
    /**
     * More than 1000 kernel lines, so the log keys around line999 and line1000 fall on both sides
     * of that count.
     */
    private static final int LONG_LOG_LINES = 2500;

    private static EsxiStandIn standIn;
    private static ViHostConnectionManager mgr;
    /**
     * Built from an empty argument list and shared by every getData call; none of the tests read
     * its switches.
     */
    private static final ExecutionRequest REQUEST = new ExecutionRequest(new String[0]);

    @BeforeClass
    public static void connect() throws Exception {
        // Builds the kernel lines after the opening tag, each ending in a newline. The first
        // replacement below puts them in front of the log's first timestamped line and drops the
        // newline and indentation that stood between the tag and that line.
        StringBuilder lines = new StringBuilder("<lines>");
        for (int i = 1; i <= LONG_LOG_LINES; i++) {
            lines.append("kernel line ").append(i).append('\n');
        }
        // Arguments come in pairs, a text and then its replacement: the long log, the second VM's
        // second disk turned into a raw device mapping, an iSCSI name whose dot and colon trade
        // places, one counter's samples emptied, and the password attribute gaining an error
        // bundle state. String.replace leaves the description unchanged when a text is not found,
        // so each text must match stubs/esxi/host.xml exactly or its case never exists.
        standIn = GrabTestSupport.startStandIn(HOST, "<lines>\n    2012-11-05T09:59:58.001Z", lines + "2012-11-05T09:59:58.001Z",
                "<backing xsi:type=\"VirtualDiskFlatVer2BackingInfo\"><fileName>[clariion-lun-5] db01/db01_1.vmdk</fileName>"
                        + "<datastore type=\"Datastore\">datastore-2</datastore><diskMode>persistent</diskMode><thinProvisioned>true</thinProvisioned>",
                "<backing xsi:type=\"VirtualDiskRawDiskMappingVer1BackingInfo\"><fileName>[clariion-lun-5] db01/db01_1.vmdk</fileName>"
                        + "<datastore type=\"Datastore\">datastore-2</datastore><compatibilityMode>physicalMode</compatibilityMode>",
                "iqn.1992.com.emc:cx.apm00123456789.a4", "iqn.1992.com.emc.cx.apm00123456789:a4",
                "<perfSamples counterId=\"158\">12 14 13</perfSamples>", "",
                "password=\"standin\">", "password=\"standin\" bundleState=\"error\">");
        ViHostConnectionManager.configure("https://" + HOST + "/sdk", GrabTestSupport.USER, GrabTestSupport.PASSWORD);
        mgr = ViHostConnectionManager.getInstance();
    }

    @AfterClass
    public static void disconnect() throws Exception {
        mgr.destroy();
        standIn.stop();
    }

    @Test
    public void diagnosticLogReadsEveryPageOfALongLog() throws Exception {
        Map<String, String> data = new DiagnosticLog(mgr, "host/DiagnosticLog.txt", false).getData(REQUEST);
        // The 2500 added lines plus the two the description already had. The last index is total -
        // 1 = 2501, and index 2502 must be absent, so no line is read twice or past the end.
        int total = LONG_LOG_LINES + 2;
        assertEquals("kernel line 1", data.get("vmkernel.log-line0"));
        assertEquals("kernel line 1000", data.get("vmkernel.log-line999"));
        assertEquals("kernel line 1001", data.get("vmkernel.log-line1000"));
        assertTrue(data.get("vmkernel.log-line" + (total - 1)).endsWith("path vmhba1:C0:T0:L5 active"));
        assertFalse(data.containsKey("vmkernel.log-line" + total));
        // hostd.log is numbered from zero on its own, separately from vmkernel.log.
        assertEquals("2012-11-05T10:00:01.123Z [2C2E7B90 info 'Hostsvc'] Host service started", data.get("hostd.log-line0"));
    }

    @Test
    public void cimAccessorReadsTheKeyOfADottedReferenceProperty() throws Exception {
        // Each dotted name selects a key inside a reference property; Dependent.Missing names a
        // key the reference does not have.
        XmlAccessorConfigDetails config = new XmlAccessorConfigDetails("root/cimv2", "VMWARE_HostedEthernetPort",
                "host/VMWARE_HostedEthernetPort.txt", new String[] { "Antecedent.Name", "Dependent.DeviceID", "Dependent.Missing" });
        Map<String, String> data = new SblimCIMAccessor(HOST, GrabTestSupport.USER, GrabTestSupport.PASSWORD, config).getData(REQUEST);
        assertEquals("\"esxi01.standin.local\"", data.get("VMWARE_HostedEthernetPort-0-Antecedent.Name"));
        assertEquals("\"vmnic0\"", data.get("VMWARE_HostedEthernetPort-0-Dependent.DeviceID"));
        // Exactly three entries: the two values checked above and one more, so no extra instance
        // or property adds keys.
        assertEquals(3, data.size());
    }

    @Test
    public void multipathLinesTellTransportStatePluginAndWorldWideNames() throws Exception {
        // Keys are a six-letter field tag plus the path index. Each value is the whole indented
        // line, label included.
        Map<String, String> data = new EsxcfgMpathList(mgr, "host/EsxcfgMpathList.txt", true).getData(REQUEST);
        assertEquals("   Adapter Transport Details: WWNN: 20:00:00:00:c9:ab:cd:ef WWPN: 10:00:00:00:c9:ab:cd:ef", data.get("adtran0"));
        assertEquals("   Target Transport Details: WWNN: 50:06:01:60:c1:e0:0e:3a WWPN: 50:06:01:68:41:e0:0e:3a", data.get("trtran1"));
        assertEquals("   Transport: fc", data.get("transp0"));
        assertEquals("   State: standby", data.get("dstate1"));
        assertEquals("   State: off", data.get("dstate2"));
        assertEquals("   Transport: iscsi", data.get("transp2"));
        assertEquals("   Plugin: (unclaimed)", data.get("plugin2"));
        // Path 2 has no adapter transport line, so no adtran2 key is made at all rather than an
        // empty one.
        assertFalse(data.containsKey("adtran2"));
        assertEquals("   Transport: parallel", data.get("transp3"));
        assertEquals("   Runtime Name: vmhba0:C2:T0:L0", data.get("rtname3"));
        // With the changed iSCSI name, the target line ends in WWPN: a4, the part after the name's
        // last colon. The assertion message shows the whole value on failure.
        assertTrue(data.get("trtran2"), data.get("trtran2").endsWith("WWPN: a4"));
        assertEquals("   Device Display Name: Local DELL Disk (naa.600508e000000000a1b2c3d4e5f60708)", data.get("dsplay3"));
    }

    @Test
    public void everyAdapterAndTargetKeepsItsOwnKey() throws Exception {
        // The HBA at index 1 has its own key rather than repeating index 0's key.
        Map<String, String> hbas = new HostBusAdapterInfo(mgr, "host/HostBusAdapterInfo.txt", false).getData(REQUEST);
        assertEquals("key-vim.host.FibreChannelHba-vmhba1", hbas.get("HostBusAdapterInfo-1-Key"));
        Map<String, String> topology = new ScsiTopologyInfo(mgr, "host/ScsiTopologyInfo.txt", false).getData(REQUEST);
        // The key suffix is the interface number plus the port WWN constant of ScsiTopologyInfo.
        // Targets 0 and 1 must hold different decimal values.
        String fibre = "HostScsiTopologyInterface1" + ScsiTopologyInfo.HOST_STORAGE_DEVICE_INFO_PORT_W_W_N;
        assertEquals("5766963641077919290", topology.get("ScsiTopologyInfo-0-" + fibre));
        assertEquals("5766963643225402938", topology.get("ScsiTopologyInfo-1-" + fibre));
    }

    @Test
    public void virtualMachinesKeepEveryDiskFileAndDatastore() throws Exception {
        Map<String, String> data = new VirtualMachineInfo(mgr, "host/VirtualMachineInfo.txt", false).getData(REQUEST);
        // The second VM's second disk is now a raw device mapping, and its file name is still
        // reported.
        assertEquals("[clariion-lun-5] db01/db01_1.vmdk", data.get("VirtualMachineInfo-1-VirtualDisk1FileName"));
        // VMnVmdkFile is indexed by disk within the VM, and both the flat disk and the mapped disk
        // keep their file.
        assertEquals("[datastore1] db01/db01.vmdk", data.get("VirtualMachineInfo-1-VM0VmdkFile"));
        assertEquals("[clariion-lun-5] db01/db01_1.vmdk", data.get("VirtualMachineInfo-1-VM1VmdkFile"));
        // Datastore keys carry no instance index. Each value equals the bracketed prefix of the
        // matching disk's file name.
        assertEquals("datastore1", data.get("VirtualMachineInfo-VM1DataStore0"));
        assertEquals("clariion-lun-5", data.get("VirtualMachineInfo-VM1DataStore1"));
    }

    @Test
    public void counterWithoutSamplesReadsZeroAndTheOthersAreKept() throws Exception {
        // The counter whose samples were emptied reads 0 rather than being dropped or failing the
        // call, and the other counters keep their values.
        Map<String, String> data = new PerformanceMetric(mgr, "host/PerformanceMetric.txt", false).getData(REQUEST);
        assertEquals("0", data.get("PerformanceMetric-CPU active (15 min. average)"));
        assertEquals("12", data.get("PerformanceMetric-Packets received"));
        assertEquals("3640", data.get("PerformanceMetric-Uptime"));
    }

    /**
     * The test fails after 60 seconds, so a wait that never sees the error state ends here instead
     * of stalling the run.
     */
    @Test(timeout = 60000)
    public void logBundleFailuresReachTheCaller() throws Exception {
        String folder = GrabTestSupport.newFolder().getPath();
        try {
            Downloader.download("https://" + HOST + "/downloads/none.tgz", folder);
            fail("a missing bundle was taken as downloaded");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("none.tgz"));
        }
        LogBundleTaskManager bundles = new LogBundleTaskManager(HOST);
        bundles.startTask();
        try {
            bundles.downloadWhenFinished(folder);
            fail("a failed bundle task was taken as downloaded");
        } catch (Exception e) {
            assertEquals("The log bundle task ended in error.", e.getMessage());
        }
    }
}
