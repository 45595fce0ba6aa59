/*
 * Reads the host's network configuration and flattens it into ordered key/value entries: the IPv6
 * flag first, then each physical NIC, then each virtual NIC. getData creates the map and passes it
 * to the two helpers, which fill it in place in that order. Each per-NIC key is built from "PNic"
 * or "VNic", the index and a base name, and the result is passed through namingStrategy.format.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.PhysicalNic;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class NetworkInfo
    extends AbstractVsphereAccessor {

    /**
     * Base names appended after the NIC prefix and index, e.g. "PNic0" + DEVICE gives
     * "PNic0Device" before formatting.
     */
    public static final String PORT_GROUP = "PortGroup";
    public static final String MTU = "MTU";
    public static final String IP = "IPAddress";
    public static final String LINK_SPEED = "LinkSpeed";
    public static final String PCI = "Pci";
    public static final String MAC = "Mac";
    public static final String KEY = "Key";
    public static final String DRIVER = "Driver";
    public static final String DEVICE = "Device";
    public static final String IP_V6_ENABLED = "IpV6Enabled";

    private final Logger LOGGER = Logger.getLogger( NetworkInfo.class );

    public NetworkInfo( ViHostConnectionManager mgr, String outputFile, boolean valuesOnly ) {
        super( mgr, outputFile, valuesOnly );
    }

    @Override
    public Map<String, String> getData( ExecutionRequest request ) throws Exception {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug( "Getting nic info" );
        HostNetworkInfo netInfo = host.getConfig().getNetwork();
        result.put( namingStrategy.format( IP_V6_ENABLED ), "" + netInfo.getIpV6Enabled() );
        getPhysicalNics( netInfo, result );
        getVirtualNics( netInfo, result );

        return result;
    }

    private void getPhysicalNics( HostNetworkInfo netInfo, Map<String, String> result ) {
        int count = 0;
        for ( PhysicalNic pnic : netInfo.getPnic() ) {
            result.put( namingStrategy.format( "PNic" + count + DEVICE ), pnic.getDevice() );
            result.put( namingStrategy.format( "PNic" + count + DRIVER ), pnic.getDriver() );
            result.put( namingStrategy.format( "PNic" + count + KEY ), pnic.getKey() );
            result.put( namingStrategy.format( "PNic" + count + MAC ), pnic.getMac() );
            result.put( namingStrategy.format( "PNic" + count + PCI ), pnic.getPci() );
            // Link speed and IP are written only when the spec and the nested object exist, so a
            // physical NIC may lack those two keys; the speed is stored as its megabit number.
            if ( pnic.getSpec() != null ) {
                if ( pnic.getSpec().getLinkSpeed() != null ) {
                    result.put( namingStrategy.format( "PNic" + count + LINK_SPEED ),
                        "" + pnic.getSpec().getLinkSpeed().getSpeedMb() );
                }
                if ( pnic.getSpec().getIp() != null ) {
                    result.put( namingStrategy.format( "PNic" + count + IP ), pnic.getSpec().getIp().getIpAddress() );
                }
            }
            // The counter advances before the separator is written, so the break after physical
            // NIC 0 is "LINEBREAK#1".
            count++;
            result.put( "LINEBREAK#" + count, null ); // add line breaks in the output to separate the items

        }
    }

    private void getVirtualNics( HostNetworkInfo netInfo, Map<String, String> result ) {
        int count = 0;
        for ( HostVirtualNic vnic : netInfo.getVnic() ) {
            result.put( namingStrategy.format( "VNic" + count + DEVICE ), vnic.getDevice() );
            result.put( namingStrategy.format( "VNic" + count + KEY ), vnic.getKey() );
            // Without a spec a virtual NIC has only its device and key entries. With a spec, the
            // IP still needs its own presence check, while MTU and port group are always written.
            if ( vnic.getSpec() != null ) {
                if ( vnic.getSpec().getIp() != null ) {
                    result.put( namingStrategy.format( "VNic" + count + IP ), vnic.getSpec().getIp().getIpAddress() );
                }
                result.put( namingStrategy.format( "VNic" + count + MTU ), "" + vnic.getSpec().getMtu() );
                result.put( namingStrategy.format( "VNic" + count + PORT_GROUP ), vnic.getSpec().getPortgroup() );

            }
            count++;
            // distinct key so it does not collide with the physical nic line breaks in the same map
            result.put( "LINEBREAK#VNic" + count, null ); // add line breaks in the output to separate the items

        }
    }

}
