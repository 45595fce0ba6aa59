/*
 * Obtains a CIM client for an ESXi host in two steps. It logs into the host's vSphere SDK
 * endpoint, asks the first HostSystem found for a CIM services ticket, and then uses that ticket's
 * session id as both user name and password against the CIM agent on port 5989. The SDK session
 * opened for the ticket is kept in a field, so closeConnection logs out of it and needs
 * getCimClient to have run first, since si is null until then.
 */
package com.emc.gs.tools.esxi.grab.accessor.cim;

import com.vmware.vim25.HostServiceTicket;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;
import org.sblim.wbem.cim.CIMNameSpace;
import org.sblim.wbem.client.CIMClient;
import org.sblim.wbem.client.PasswordCredential;
import org.sblim.wbem.client.UserPrincipal;

public class CimClientBuilder
{
    private static final Logger LOGGER = Logger.getLogger(CimClientBuilder.class);
    
    /**
     * SDK session set by getCimTicket and replaced on every getCimClient call, so closeConnection
     * only logs out the most recent one.
     */
    private ServiceInstance si;
    
    public CIMClient getCimClient(String host, String user, String password, String cimNameSpace) throws RemoteException, MalformedURLException
    {
        String sessionId = getCimTicket(host, user, password);
        
        String cimAgentAddress = "https://" + host + ":5989";
        // The ticket's session id serves as both principal and credential; the caller's user and
        // password are used only for the SDK login.
        UserPrincipal userPr = new UserPrincipal(sessionId);
        PasswordCredential pwCred = new PasswordCredential(sessionId.toCharArray());
        CIMNameSpace ns = new CIMNameSpace(cimAgentAddress, cimNameSpace);
        return new CIMClient(ns, userPr, pwCred);
        
    }
    
    public void closeConnection()
    {
        si.getServerConnection().logout();
    }
    
    private String getCimTicket(String hostIp, String user, String password) throws RemoteException, MalformedURLException
    {
        // First get a ServiceInstance by SSL connection
        // Second connect with the host directly - the vsphere server gets bypassed.
        si = new ServiceInstance(new URL("https://" + hostIp + "/sdk"), user, password, false);
        Folder rootFolder = si.getRootFolder();
        // Takes the first HostSystem found in the inventory; an empty search result makes the [0]
        // index throw ArrayIndexOutOfBoundsException.
        HostSystem host = (HostSystem)new InventoryNavigator(rootFolder).searchManagedEntities("HostSystem")[0];
        
        LOGGER.debug("Aquiring CIM ticket from " + host.getName());
        HostServiceTicket ticket = host.acquireCimServicesTicket();
        if (LOGGER.isDebugEnabled())
        {
            // Printing the non-secret contents of the ticket
            LOGGER.debug("sslThumpprint=" + ticket.getSslThumbprint());
            LOGGER.debug("serviceVersion=" + ticket.getServiceVersion());
            LOGGER.debug("service=" + ticket.getService());
            LOGGER.debug("port=" + ticket.getPort());
        }
        
        // Only the session id is returned; the ticket's port is logged but not used, because
        // getCimClient always builds its address with port 5989.
        return ticket.getSessionId();
    }
}
