/*
 * Reports values for the compute resource that owns the host: its name, total memory and CPU,
 * overall status, and the max memory and CPU usage of its resource pool. getData casts the host's
 * parent to ComputeResource and fills one ordered map through three helpers. Entries therefore
 * appear as name first, then summary values, then pool usage.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.ComputeResourceSummary;
import com.vmware.vim25.ResourcePoolRuntimeInfo;
import com.vmware.vim25.mo.ComputeResource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ComputeResourceInfo extends AbstractVsphereAccessor
{
    private final Logger LOGGER = Logger.getLogger(ComputeResourceInfo.class);
    
    public static final String HOST_NAME = "HostName";
    public static final String OVER_ALL_STATUS = "OverAllStatus";
    public static final String TOTAL_CPU = "TotalCpu";
    public static final String TOTAL_MEMORY = "TotalMemory";
    public static final String CPU_USAGE = "CpuUsage";
    public static final String MEMORY_USAGE = "MemoryUsage";
    
    public ComputeResourceInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly)
    {
        super(mgr, outputFile, valuesOnly);
    }
    
    @Override
    public Map<String, String> getData(ExecutionRequest executionRequest) throws Exception
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug("Getting Compute resource info");
        
        // Asks mgr for the host again instead of using the cached field; the cast throws
        // ClassCastException if the parent is another kind of entity.
        ComputeResource computeResource = (ComputeResource)mgr.getHostSystem().getParent();
        getHostName(result, computeResource);
        getComputeResSummary(result, computeResource);
        getResPool(result, computeResource);
        
        return result;
    }
    
    private void getResPool(Map<String, String> result, ComputeResource computeResource)
    {
        // Reads the runtime info of the resource pool that belongs to this compute resource.
        ResourcePoolRuntimeInfo poolRuntimeInfo = computeResource.getResourcePool().getRuntime();
        
        // Values stored as MemoryUsage and CpuUsage come from getMaxUsage of the pool's memory and
        // CPU runtime, not from a current-usage field.
        result.put(namingStrategy.format(MEMORY_USAGE), "" + poolRuntimeInfo.getMemory().getMaxUsage());
        result.put(namingStrategy.format(CPU_USAGE), "" + poolRuntimeInfo.getCpu().getMaxUsage());
    }
    
    private void getComputeResSummary(Map<String, String> result, ComputeResource computeResource)
    {
        ComputeResourceSummary summary = computeResource.getSummary();
        result.put(namingStrategy.format(TOTAL_MEMORY), "" + summary.getTotalMemory());
        result.put(namingStrategy.format(TOTAL_CPU), "" + summary.getTotalCpu());
        // Status is stored as the enum's toString text; a null status would throw
        // NullPointerException.
        result.put(namingStrategy.format(OVER_ALL_STATUS), summary.getOverallStatus().toString());
    }
    
    private void getHostName(Map<String, String> result, ComputeResource computeResource)
    {
        // The owning compute resource's name, not the HostSystem's own name, is stored under
        // HostName.
        String hostname = computeResource.getName();
        result.put(namingStrategy.format(HOST_NAME), hostname);
    }
}
