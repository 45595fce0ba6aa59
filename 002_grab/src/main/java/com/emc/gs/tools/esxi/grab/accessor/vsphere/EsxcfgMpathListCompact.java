/*
 * Reduces the parent's index-keyed path data to one space-separated line per path. Like the
 * detailed listing, it reads indices from 0 upward with the parent's naming strategy and
 * constants, and it stops at the first index whose device-name entry is absent.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class EsxcfgMpathListCompact
    extends HostMultipathStateInfo {

    public EsxcfgMpathListCompact( ViHostConnectionManager mgr, String outputFile, boolean valuesOnly ) {
        super( mgr, outputFile, valuesOnly );
    }

    @Override
    public Map<String, String> getData( ExecutionRequest request ) throws Exception {
        Map<String, String> data = super.getData( request );
        Map<String, String> result = new LinkedHashMap<String, String>();

        int count = 0;
        boolean hasMore = true;
        while ( hasMore ) {

            String runTimeName = data.get( namingStrategy.format( MPATH_RUNTIME, count ) );
            String state = data.get( namingStrategy.format( MPATH_STATE, count ) );
            String deviceName = data.get( namingStrategy.format( MPATH_DEVICENAME, count ) );
            String adapterDevice = data.get( namingStrategy.format( MPATH_ADAPTER, count ) );
            String channellNumber = data.get( namingStrategy.format( MPATH_CHANNELL, count ) );
            String targetNumber = data.get( namingStrategy.format( MPATH_TARGET, count ) );
            String lunNumber = data.get( namingStrategy.format( MPATH_LUN, count ) );
            String plugin = data.get( namingStrategy.format( MPATH_PLUGIN, count ) );
            String transport = data.get( namingStrategy.format( MPATH_TRANSPORT, count ) );
            String atran = data.get( namingStrategy.format( MPATH_ADAPTERTRANSPORT, count ) );
            String ttran = data.get( namingStrategy.format( MPATH_TARGETTRANSPORT, count ) );

            // Field order is runtime name, "state:" plus state, device, adapter, channel, target,
            // LUN, plugin, the state again, transport, then the adapter and target transport
            // identifiers, e.g. "vmhba1:C0:T2:L5 state:active d vmhba1 0 2 5 P active fc a t".
            String commandOutput = runTimeName + " state:" + state + " " + deviceName + " " + adapterDevice + " "
                                   + channellNumber + " " + targetNumber + " " + lunNumber + " " + plugin + " " + state + " "
                                   + transport + " " + atran + " " + ttran;

            if ( deviceName != null ) {

                // Keys "esxcfg-mpath0", "esxcfg-mpath1" and so on keep the lines in path order in
                // the LinkedHashMap.
                result.put( "esxcfg-mpath" + count, commandOutput );
                count++;

            } else {
                hasMore = false;
            }

        }

        return result;
    }

}
