/*
 * Reports the host's BIOS version and release date, both read from the hardware info of the host
 * captured at construction.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostBIOSInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class BiosInfo extends AbstractVsphereAccessor
{
    private final Logger LOGGER = Logger.getLogger(BiosInfo.class);
    
    public static final String BIOS_RELEASE_DATE = "BiosReleaseDate";
    public static final String BIOS_VERSION = "BiosVersion";
    
    public BiosInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly)
    {
        super(mgr, outputFile, valuesOnly);
    }
    
    @Override
    public Map<String, String> getData(ExecutionRequest executionRequest) throws Exception
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug("Getting bios info");
        
        HostBIOSInfo biosInfo = host.getHardware().getBiosInfo();
        result.put(namingStrategy.format(BIOS_VERSION), biosInfo.getBiosVersion());
        // Calendar.getTime() gives a Date, so the stored text is Date.toString() in the JVM's
        // default time zone; a null release date throws NullPointerException here.
        result.put(namingStrategy.format(BIOS_RELEASE_DATE), "" + biosInfo.getReleaseDate().getTime());
        
        return result;
    }
    
}
