/*
 * Lists each SCSI LUN that the host's storage system reports: identity, type and vendor fields,
 * the claiming plug-store plugin, serial numbers, and block geometry for disks. getData fetches
 * the storage device info once and passes it, with its plug-store topology, to
 * populateScsiLunsInfo, which fills the map in LUN order. Two helpers decode alternate durable
 * names as UTF-8 text, one for the serialnum namespace and one for URL-like text that holds
 * addresses. Addresses found this way are written out and also registered on the ExecutionRequest.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostPlugStoreTopology;
import com.vmware.vim25.HostPlugStoreTopologyPlugin;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ScsiLunDurableName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScsiLunInfo extends AbstractVsphereAccessor {

    public static final String HOST_SCSI_DISK_NUMBER_BLOCKS = "HostScsiDiskNumberBlocks";

    public static final String HOST_SCSI_DISK_BLOCKSIZE = "HostScsiDiskBlocksize";

    public static final String STORAGE_PROCESSOR_I_P = "StorageProcessorIP";

    public static final String SCSI_LUN_ARRAY_S_N = "ScsiLunArraySN";

    public static final String SCSI_LUN_SERIAL_NUMBER = "ScsiLunSerialNumber";

    public static final String SCSI_LUN_REVISION = "ScsiLunRevision";

    public static final String SCSI_LUN_VENDOR = "ScsiLunVendor";

    public static final String SCSI_LUN_MODEL = "ScsiLunModel";

    public static final String SCSI_LUN_TYPE = "ScsiLunType";

    public static final String SCSI_DEVICE_TYPE = "DeviceType";

    public static final String SCSI_RAIDLEVEL = "ScsiRaidLevel";

    public static final String PLUGIN = "Plugin";

    public static final String SCSI_LUN_DEVICE_NAME = "ScsiLunDeviceName";

    public static final String SCSI_LUN_DISPLAY_NAME = "ScsiLunDisplayName";

    private final Logger LOGGER = Logger.getLogger(ScsiLunInfo.class);

    public ScsiLunInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly) {
        super(mgr, outputFile, valuesOnly);
    }

    @Override
    public Map<String, String> getData(ExecutionRequest request) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        LOGGER.debug("Getting storage device info");
        HostStorageDeviceInfo hsdi = host.getHostStorageSystem().getStorageDeviceInfo();
        HostPlugStoreTopology plugstoreTopology = hsdi.getPlugStoreTopology();
        populateScsiLunsInfo(hsdi, plugstoreTopology, request, result);
        return result;
    }

    private void populateScsiLunsInfo(HostStorageDeviceInfo hsdi, HostPlugStoreTopology plugstoreTopology, ExecutionRequest request,
            Map<String, String> props) {
        ScsiLun[] lunArr = hsdi.getScsiLun();
        // Zero-based LUN index shared by all keys of one LUN; the null-valued LINEBREAK marker is
        // written after the increment, so LUN 0 ends with LINEBREAK#1.
        int counter = 0;
        for (ScsiLun sl : lunArr) {
            props.put(namingStrategy.format(SCSI_LUN_DEVICE_NAME, counter), sl.getDeviceName());
            props.put(namingStrategy.format(SCSI_LUN_DISPLAY_NAME, counter), sl.getDisplayName());
            props.put(namingStrategy.format(SCSI_LUN_TYPE, counter), sl.getLunType());
            props.put(namingStrategy.format(SCSI_DEVICE_TYPE, counter), sl.getDeviceType());
            props.put(namingStrategy.format(SCSI_LUN_MODEL, counter), sl.getModel());
            props.put(namingStrategy.format(SCSI_LUN_VENDOR, counter), sl.getVendor());
            props.put(namingStrategy.format(SCSI_LUN_REVISION, counter), sl.getRevision());
            props.put(namingStrategy.format(SCSI_RAIDLEVEL, counter), "" + sl.getScsiLevel());
            // Without a topology, no Plugin entry is written for any LUN; with one, a LUN that no
            // plugin claims gets "(unclaimed)".
            if (plugstoreTopology != null) {
                props.put(namingStrategy.format(PLUGIN, counter), getPluginNameByCanocialName(plugstoreTopology.plugin, sl.getCanonicalName()));
            }
            props.put(namingStrategy.format(SCSI_LUN_SERIAL_NUMBER, counter), sl.getSerialNumber());
            // Holds null when the LUN has no alternate name in the serialnum namespace.
            props.put(namingStrategy.format(SCSI_LUN_ARRAY_S_N, counter), getSerialNumber(sl));
            List<String> clariionSpIps = getClariionSPIP(sl);
            // An empty list writes no storage processor entry; otherwise the list's toString gives
            // the bracketed form, e.g. "[spa, spb]".
            if (clariionSpIps != null && clariionSpIps.size() > 0) {
                props.put(namingStrategy.format(STORAGE_PROCESSOR_I_P, counter), getClariionSPIP(sl).toString());
                for (String sp : clariionSpIps) {
                    // Each address is also handed to the request, so it is carried beyond this
                    // accessor's returned map.
                    request.addClariionSp(sp);
                }
            }
            if (sl instanceof HostScsiDisk) {
                HostScsiDisk hsd = (HostScsiDisk) sl;
                // Capacity is block size times block count, e.g. 512 × 2097152 = 1073741824 bytes;
                // a LUN that isn't a HostScsiDisk gets neither entry.
                props.put(namingStrategy.format(HOST_SCSI_DISK_BLOCKSIZE, counter), "" + hsd.getCapacity().getBlockSize());
                props.put(namingStrategy.format(HOST_SCSI_DISK_NUMBER_BLOCKS, counter), "" + hsd.getCapacity().getBlock());
            }
            counter++;
            props.put("LINEBREAK#" + counter, null);
        }
    }

    /**
     * Checks every alternate name and decodes each one whose namespace is serialnum, compared
     * case-insensitively. If several match, the last one decoded is returned; if none match, null
     * is returned.
     */
    public String getSerialNumber(ScsiLun sl) {
        String serialNum = null;
        ScsiLunDurableName[] sldnArr = sl.getAlternateName();
        if (sldnArr != null) {
            for (ScsiLunDurableName sldn : sldnArr) {
                if (sldn.getNamespace().equalsIgnoreCase("serialnum")) {
                    byte[] dataArr = sldn.getData();
                    try {
                        serialNum = new String(dataArr, 0, dataArr.length, "UTF8");
                    } catch (Exception e) {
                        LOGGER.error("Error getting Array SN", e);
                    }
                }
            }
        }
        return serialNum;
    }

    public List<String> getClariionSPIP(ScsiLun sl) {
        List<String> result = new ArrayList<>();
        ScsiLunDurableName[] sldnArr = sl.getAlternateName();
        if (sldnArr != null) {
            for (ScsiLunDurableName sldn : sldnArr) {
                byte[] dataArr = sldn.getData();
                try {
                    String data = new String(dataArr, 0, dataArr.length, "UTF8");
                    if (data.contains("http")) {
                        String[] ips = data.split("http");
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("found SP IP: " + data + " for ScsiLun " + sl.getDeviceName());
                        }
                        List<String> spIps = new ArrayList<>();
                        for (String ip : ips) {
                            if (ip.contains("://")) {
                                spIps.add(ip.substring(ip.indexOf("//") + 2, ip.lastIndexOf("/")));
                            }
                        }
                        result = spIps;
                    }
                } catch (Exception e) {
                    LOGGER.error("Error getting Clariion SP ip", e);
                }
            }
        }
        return result;
    }

    /**
     * Returns the name of the first plugin, in array order, with a claimed path that contains the
     * key as a substring; a null key or path never matches, and "(unclaimed)" is returned when
     * nothing matches.
     */
    protected String getPluginNameByCanocialName(HostPlugStoreTopologyPlugin[] plugins, String key) {
        LOGGER.debug("Searching for plugin name for " + key);
        for (HostPlugStoreTopologyPlugin plugin : plugins) {
            if (plugin.getClaimedPath() != null) {
                for (String claimpath : plugin.getClaimedPath()) {
                    if (claimpath != null && key != null && claimpath.contains(key)) {
                        LOGGER.debug("Found plugin " + plugin.getName());
                        return plugin.getName();
                    }
                }
            }
        }
        LOGGER.debug("Plugin not found, returning (unclaimed)");
        return "(unclaimed)";
    }

}
