/*
 * Dumps every configuration option of the host as key/value text, grouped by the first
 * dot-separated segment of each key. A separator entry is written whenever that segment changes.
 * getData fetches the host config and getOptions fills the ordered map in place.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.OptionValue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HostConfigurationInfo
    extends AbstractVsphereAccessor {

    private final Logger LOGGER = Logger.getLogger( HostConfigurationInfo.class );

    public HostConfigurationInfo( ViHostConnectionManager mgr, String outputFile, boolean valuesOnly ) {
        super( mgr, outputFile, valuesOnly );
    }

    @Override
    public Map<String, String> getData( ExecutionRequest request ) throws Exception {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug( "Getting esx(i) system config" );
        HostConfigInfo config = host.getConfig();
        getOptions( result, config );
        return result;

    }

    private void getOptions( Map<String, String> result, HostConfigInfo config ) {
        String lastType = "";
        for ( OptionValue option : config.getOption() ) {
            // Concatenating with "" turns any option value, including null, into a string.
            String value = "" + option.getValue();
            String key = option.getKey();
            String[] split = key.split( "\\." );
            // For keys "Disk.A", "Disk.B" and "Net.C", the break "LINEBREAK#Disk" goes before the
            // first key and "LINEBREAK#Net" before the third. A prefix that comes back later
            // reuses its existing break key, which LinkedHashMap keeps at its first position.
            if ( !lastType.equals( split[0] ) ) {
                lastType = split[0];
                result.put( "LINEBREAK#" + lastType, null ); // add line break
            }
            result.put( namingStrategy.format( key ), value );
        }
    }
}
