/*
 * Reads the host's runtime info and records its boot time and connection state as two text entries
 * under non-indexed keys.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostRuntimeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HostRuntime
    extends AbstractVsphereAccessor {

    public static final String CONNECTION_STATE = "ConnectionState";
    public static final String BOOT_TIME = "BootTime";

    private final Logger LOGGER = Logger.getLogger( HostRuntime.class );

    public HostRuntime( ViHostConnectionManager mgr, String outputFile, boolean valuesOnly ) {
        super( mgr, outputFile, valuesOnly );
    }

    @Override
    public Map<String, String> getData( ExecutionRequest request ) throws Exception {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug( "Getting runtime info" );
        HostRuntimeInfo info = host.getRuntime();
        // The boot time is a Calendar; getTime().toString() renders it as a java.util.Date in the
        // JVM's default time zone.
        result.put( namingStrategy.format( BOOT_TIME ), info.getBootTime().getTime().toString() );
        // The connection state is stored in its toString form.
        result.put( namingStrategy.format( CONNECTION_STATE ), info.getConnectionState().toString() );
        return result;
    }
}
