/*
 * Reads every PCI device the inherited host reports and turns each one into eight string entries,
 * with keys built by namingStrategy from a field name and the device's index. The LinkedHashMap
 * keeps insertion order, so the output lists devices in the order the host returns them, and each
 * group ends with a null-valued LINEBREAK marker.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostPciDevice;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PciDeviceInfo extends AbstractVsphereAccessor {

    public static final String FUNCTION = "Function";

    public static final String VENDOR = "Vendor";

    public static final String NAME = "Name";

    public static final String PARENT_BRIDGE = "ParentBridge";

    public static final String ID = "id";

    public static final String DEVICE_ID = "DeviceId";

    public static final String CLASS_ID = "ClassId";

    public static final String BUS = "Bus";

    private final Logger LOGGER = Logger.getLogger(PciDeviceInfo.class);

    public PciDeviceInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly) {
        super(mgr, outputFile, valuesOnly);
    }

    @Override
    public Map<String, String> getData(ExecutionRequest request) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        LOGGER.debug("Getting PCI devices");
        HostPciDevice[] pciDevices = host.getHardware().getPciDevice();
        // Zero-based device index, passed to every key of one device so that entries of different
        // devices never overwrite each other.
        int counter = 0;
        for (HostPciDevice hpd : pciDevices) {
            // Numeric fields become text by concatenation with an empty string; the string fields
            // below are stored as returned, null included.
            result.put(namingStrategy.format(BUS, counter), "" + hpd.getBus());
            result.put(namingStrategy.format(CLASS_ID, counter), "" + hpd.getClassId());
            result.put(namingStrategy.format(DEVICE_ID, counter), "" + hpd.getDeviceId());
            result.put(namingStrategy.format(ID, counter), "" + hpd.getId());
            result.put(namingStrategy.format(PARENT_BRIDGE, counter), hpd.getParentBridge());
            result.put(namingStrategy.format(NAME, counter), hpd.getDeviceName());
            result.put(namingStrategy.format(VENDOR, counter), hpd.getVendorName());
            result.put(namingStrategy.format(FUNCTION, counter), "" + hpd.getFunction());
            counter++;
            // The marker is added after the increment, so device 0 is followed by "LINEBREAK#1";
            // each device gets its own marker key, so no marker replaces another.
            result.put("LINEBREAK#" + counter, null);
        }
        return result;
    }

}
