/*
 * Shared base for accessors that read from one vSphere host connection. The constructor copies the
 * service instance and host system out of the connection manager once. It also sets up a naming
 * strategy keyed by the concrete subclass's simple name and stores the output settings returned by
 * the two getters.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.accessor.Accessor;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.emc.gs.tools.esxi.grab.output.AccessorNamingStrategy;
import com.emc.gs.tools.esxi.grab.output.VsphereAccessorNamingStrategy;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

public abstract class AbstractVsphereAccessor implements Accessor
{
    protected AccessorNamingStrategy namingStrategy;
    protected ServiceInstance serviceInstance;
    protected HostSystem host;
    protected ViHostConnectionManager mgr;
    protected String outputFile;
    protected boolean outputValuesOnly = false;
    
    public AbstractVsphereAccessor(ViHostConnectionManager mgr, String outputFile, boolean outputValuesOnly)
    {
        // getClass() yields the runtime subclass, so a BiosInfo instance names its entries from
        // "BiosInfo"; a subclass may replace this strategy after super returns.
        this.namingStrategy = new VsphereAccessorNamingStrategy(getClass().getSimpleName());
        serviceInstance = mgr.getServiceInstance();
        host = mgr.getHostSystem();
        this.mgr = mgr;
        this.outputFile = outputFile;
        this.outputValuesOnly = outputValuesOnly;
    }
    
    @Override
    public String getOutputFile()
    {
        return outputFile;
    }
    
    @Override
    public boolean isOutputValuesOnly()
    {
        return outputValuesOnly;
    }
}
