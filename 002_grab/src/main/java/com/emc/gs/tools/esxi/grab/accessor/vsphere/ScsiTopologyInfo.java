/*
 * Walks the host's SCSI topology adapter by adapter and target by target. For each target it
 * records the transport type and, depending on the transport, either its iSCSI addresses or its
 * Fibre Channel node and port world wide names. Adapters are named by position,
 * HostScsiTopologyInterface0, 1 and so on, and that name is folded into the key text before
 * namingStrategy adds the target index.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostInternetScsiTargetTransport;
import com.vmware.vim25.HostScsiTopology;
import com.vmware.vim25.HostScsiTopologyInterface;
import com.vmware.vim25.HostScsiTopologyTarget;
import com.vmware.vim25.HostStorageDeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScsiTopologyInfo extends AbstractVsphereAccessor {

    public static final String HOST_STORAGE_DEVICE_INFO_PORT_W_W_N = "HostStorageDeviceInfoPortWWN";

    public static final String HOST_STORAGE_DEVICE_INFO_NODE_W_W_N = "HostStorageDeviceInfoNodeWWN";

    public static final String HOST_STORAGE_DEVICE_INFO_TARGET_I_P_ADDRESS = "HostStorageDeviceInfoTargetIPAddress";

    public static final String HOST_STORAGE_DEVICE_INFO_TRANSPORT_TYPE = "HostStorageDeviceInfoTransportType";

    private final Logger LOGGER = Logger.getLogger(ScsiTopologyInfo.class);

    public ScsiTopologyInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly) {
        super(mgr, outputFile, valuesOnly);
    }

    @Override
    public Map<String, String> getData(ExecutionRequest request) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        LOGGER.debug("Getting storage device info");
        HostStorageDeviceInfo hsdi = host.getHostStorageSystem().getStorageDeviceInfo();
        populateScsiTopologyInfo(hsdi, result);
        return result;
    }

    private void populateScsiTopologyInfo(HostStorageDeviceInfo hsdi, Map<String, String> props) {
        HostScsiTopology hst = hsdi.getScsiTopology();
        HostScsiTopologyInterface[] hstiArr = hst.getAdapter();
        int counter = 0;
        // counter++ is a post-increment, so the first adapter is named with 0, and an adapter with
        // no targets still uses up a number.
        for (HostScsiTopologyInterface hsti : hstiArr) {
            String topologyName = "HostScsiTopologyInterface" + counter++;
            HostScsiTopologyTarget[] hsttArr = hsti.getTarget();
            // An adapter whose target array is null adds no entries.
            if (hsttArr != null) {
                for (int i = 0; i < hsttArr.length; i++) {
                    HostScsiTopologyTarget hstt = hsttArr[i];
                    // The value is the transport's fully qualified Java class name, for example
                    // "com.vmware.vim25.HostFibreChannelTargetTransport". Each key carries the target's
                    // index, and each address its own number, so none overwrites another.
                    props.put(namingStrategy.format("Topology" + topologyName + HOST_STORAGE_DEVICE_INFO_TRANSPORT_TYPE, i), hstt.getTransport()
                            .getClass().getName());
                    // Only iSCSI and Fibre Channel transports add entries beyond the type; any
                    // other transport yields the type entry alone.
                    if (hstt.getTransport() instanceof HostInternetScsiTargetTransport) {
                        String[] ipArr = ((HostInternetScsiTargetTransport) hstt.getTransport()).getAddress();
                        // Per-target address number appended to the key text; e.g. adapter 1,
                        // target 0 with two addresses gives keys from
                        // ...Interface1HostStorageDeviceInfoTargetIPAddress0 and ...Address1, both
                        // with index 0.
                        int address = 0;
                        for (String s : ipArr) {
                            props.put(namingStrategy.format("Topology" + topologyName + HOST_STORAGE_DEVICE_INFO_TARGET_I_P_ADDRESS + address++, i), s);
                        }
                    } else if (hstt.getTransport() instanceof HostFibreChannelTargetTransport) {
                        // These keys begin with the adapter name without the "Topology" prefix
                        // used above, and the world wide names are numbers turned into decimal
                        // text by concatenation.
                        props.put(namingStrategy.format(topologyName + HOST_STORAGE_DEVICE_INFO_NODE_W_W_N, i), ""
                                + ((HostFibreChannelTargetTransport) hstt.getTransport()).getNodeWorldWideName());
                        props.put(namingStrategy.format(topologyName + HOST_STORAGE_DEVICE_INFO_PORT_W_W_N, i), ""
                                + ((HostFibreChannelTargetTransport) hstt.getTransport()).getPortWorldWideName());
                    }
                }
            }
        }
    }
}
