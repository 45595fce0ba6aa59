/*
 * Lists every datastore attached to the host with its name, capacity, free space, type,
 * uncommitted space and URL, numbering each field by the datastore's position. A marker entry
 * follows each datastore's group in the ordered map.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.mo.Datastore;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class DataStoreInfo extends AbstractVsphereAccessor
{
    private final Logger LOGGER = Logger.getLogger(DataStoreInfo.class);
    
    public static final String URL = "URL";
    public static final String UN_COMMITTED = "UnCommitted";
    public static final String TYPE = "Type";
    public static final String FREE_SPACE = "FreeSpace";
    public static final String CAPACITY = "Capacity";
    public static final String NAME = "Name";
    
    public DataStoreInfo(ViHostConnectionManager mgr, String outputFile, boolean valuesOnly)
    {
        super(mgr, outputFile, valuesOnly);
    }
    
    @Override
    public Map<String, String> getData(ExecutionRequest executionRequest) throws Exception
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug("Getting datastore info");
        
        // An empty array yields an empty map with no markers.
        Datastore[] datastores = host.getDatastores();
        int counter = 0;
        
        for (Datastore datastore : datastores)
        {
            DatastoreSummary dsSummary = datastore.getSummary();
            
            result.put(namingStrategy.format(NAME, counter), dsSummary.getName());
            result.put(namingStrategy.format(CAPACITY, counter), "" + dsSummary.getCapacity());
            result.put(namingStrategy.format(FREE_SPACE, counter), "" + dsSummary.getFreeSpace());
            result.put(namingStrategy.format(TYPE, counter), dsSummary.getType());
            result.put(namingStrategy.format(UN_COMMITTED, counter), "" + dsSummary.getUncommitted());
            result.put(namingStrategy.format(URL, counter), dsSummary.getUrl());
            counter++;
            // Counter rises first, so datastore 0 gets fields numbered 0 and is closed by
            // LINEBREAK#1; with two datastores the markers are LINEBREAK#1 and LINEBREAK#2.
            result.put(END_OF_PROPRS_GROUP_IN_LIST_MARKER + counter, null);
        }
        
        return result;
    }
    
}
