/*
 * Reports the host's CPU core and package counts, then the vendor, speed in hertz and description
 * of each CPU package, numbering the fields by package position. Both arrays come from the
 * hardware info of the host captured at construction, and marker keys split the map into groups.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostCpuPackage;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CpuInfo extends AbstractVsphereAccessor
{
    private final Logger LOGGER = Logger.getLogger(CpuInfo.class);
    
    public static final String DESCRIPTION = "Description";
    public static final String SPEED = "Speed";
    public static final String VENDOR = "Vendor";
    public static final String CPUPACKAGES = "CPUPackages";
    public static final String CPUCORES = "CPUCores";
    
    public CpuInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly)
    {
        super(mgr, outputFile, valuesOnly);
    }
    
    @Override
    public Map<String, String> getData(ExecutionRequest executionRequest) throws Exception
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug("Getting properties");
        
        HostCpuPackage[] cpuPkg = host.getHardware().getCpuPkg();
        HostCpuInfo cpuinfo = host.getHardware().getCpuInfo();
        
        int counter = 0;
        
        result.put(namingStrategy.format(CPUCORES), "" + cpuinfo.getNumCpuCores());
        result.put(namingStrategy.format(CPUPACKAGES), "" + cpuinfo.getNumCpuPackages());
        
        // Unnumbered marker separates the two counts from the first package group.
        result.put(END_OF_PROPRS_GROUP_IN_LIST_MARKER, null);
        
        for (HostCpuPackage cpu : cpuPkg)
        {
            result.put(namingStrategy.format(VENDOR, counter), cpu.getVendor());
            result.put(namingStrategy.format(SPEED, counter), Long.toString(cpu.getHz()));
            result.put(namingStrategy.format(DESCRIPTION, counter), cpu.getDescription());
            counter++;
            // Counter rises before the marker, so package 0 is closed by LINEBREAK#1, whereas
            // SblimCIMAccessor closes instance 0 with LINEBREAK#0.
            result.put(END_OF_PROPRS_GROUP_IN_LIST_MARKER + counter, null);
        }
        
        return result;
    }
    
}
