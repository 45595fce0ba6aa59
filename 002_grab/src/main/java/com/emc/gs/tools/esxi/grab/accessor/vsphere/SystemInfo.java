/*
 * Records the host's hardware model and vendor and its managed-object name. It also stores that
 * name on the ExecutionRequest through setResolvedHostName, which is the one change this accessor
 * makes outside its returned map.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostSystemInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SystemInfo extends AbstractVsphereAccessor {

    public static final String HOST_NAME = "HostName";

    public static final String HOST_VENDOR = "HostVendor";

    public static final String HOST_MODEL = "HostModel";

    private final Logger LOGGER = Logger.getLogger(SystemInfo.class);

    public SystemInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly) {
        super(mgr, outputFile, valuesOnly);
    }

    @Override
    public Map<String, String> getData(ExecutionRequest request) throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        LOGGER.debug("Getting basic host info");
        HostSystemInfo hostSysInfo = host.getHardware().getSystemInfo();
        result.put(namingStrategy.format(HOST_MODEL), hostSysInfo.getModel());
        result.put(namingStrategy.format(HOST_VENDOR), hostSysInfo.getVendor());
        // The name comes from the host object, not from the hardware system info, and the same
        // value goes both into the map and onto the request.
        String hostName = host.getName();
        result.put(namingStrategy.format(HOST_NAME), hostName);
        request.setResolvedHostName(hostName);
        return result;
    }

}
