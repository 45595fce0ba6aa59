/*
 * Collects one record per storage path from the host's plugstore topology and joins it with the
 * multipath state list, the SCSI LUNs and the host bus adapters. Each field is stored under a
 * constant base name plus a path index. getData fetches these four pieces from the host storage
 * system and passes them to extractPlugstoreInfo. That method loops over the topology paths and
 * uses the lookup helpers to resolve the adapter, LUN display name, claiming plugin, path state
 * and transport. Indices run 0, 1, 2 and so on without gaps.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostMultipathStateInfoPath;
import com.vmware.vim25.HostPlugStoreTopology;
import com.vmware.vim25.HostPlugStoreTopologyPath;
import com.vmware.vim25.HostPlugStoreTopologyPlugin;
import com.vmware.vim25.ScsiLun;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HostMultipathStateInfo
    extends AbstractVsphereAccessor {

    /**
     * Placeholder stored whenever a lookup finds no match; the subclass's WWN extractors also
     * return it.
     */
    public static final String DEFAULT_NOT_FOUND = "notfound";

    /**
     * Base names for the per-path entries; the writer and the readers must format them with the
     * same index for the keys to match.
     */
    public static final String MPATH_RUNTIME = "MpathRuntime";
    public static final String MPATH_STATE = "MpathState";
    public static final String MPATH_DEVICENAME = "MpathDeviceName";
    public static final String MPATH_DEVICEDISPLAYNAME = "MpathDeviceDisplayName";
    public static final String MPATH_ADAPTER = "MpathAdapter";
    public static final String MPATH_CHANNELL = "MpathChannel";
    public static final String MPATH_TARGET = "MpathTarget";
    public static final String MPATH_LUN = "MpathLun";
    public static final String MPATH_PLUGIN = "MpathPlugin";
    public static final String MPATH_TRANSPORT = "MpathTransport";
    public static final String MPATH_ADAPTERTRANSPORT = "MpathAdapterTransport";
    public static final String MPATH_TARGETTRANSPORT = "MpathTargettransport";

    private final Logger LOGGER = Logger.getLogger( HostMultipathStateInfo.class );

    public HostMultipathStateInfo( ViHostConnectionManager mgr, String outputFile, boolean valuesOnly ) {
        super( mgr, outputFile, valuesOnly );
    }

    @Override
    public Map<String, String> getData( ExecutionRequest request ) throws Exception {
        LOGGER.debug( "Getting mpath info" );

        // The topology, LUNs and adapters all come from the storage device info, while the path
        // states come from the multipath state info.
        HostMultipathStateInfoPath[] mpathInfo = host.getHostStorageSystem().getMultipathStateInfo().getPath();
        HostPlugStoreTopology plugstoreTopology = host.getHostStorageSystem().getStorageDeviceInfo().getPlugStoreTopology();
        ScsiLun[] luns = host.getHostStorageSystem().getStorageDeviceInfo().getScsiLun();
        HostHostBusAdapter[] hbas = host.getHostStorageSystem().getStorageDeviceInfo().getHostBusAdapter();

        // one entry per plugstore topology path, enriched with state, lun and hba info
        return extractPlugstoreInfo( plugstoreTopology, hbas, mpathInfo, luns );
    }

    private Map<String, String> extractPlugstoreInfo( HostPlugStoreTopology plugstoreTopology, HostHostBusAdapter[] hbas,
        HostMultipathStateInfoPath[] mpathInfo, ScsiLun[] luns ) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        int keyCounter = 0;
        // Without a topology no paths are written and the map stays empty.
        if ( plugstoreTopology != null ) {
            for ( HostPlugStoreTopologyPath ptp : plugstoreTopology.getPath() ) {
                HostHostBusAdapter adapter = null;
                String plugstoreTopologyName = ptp.getName();
                String rawadapterName = ptp.getAdapter();
                String adapterName = rawadapterName;
                // For example, a raw adapter "x-y-vmhba1" becomes "vmhba1", which is the form
                // getHba compares with each adapter's device.
                if ( rawadapterName.contains( "-" ) ) {
                    // keep only the part after the last '-'
                    adapterName = rawadapterName.substring( rawadapterName.lastIndexOf( "-" ) + 1 );
                }
                Integer channellNumber = ptp.getChannelNumber();
                Integer targetNumber = ptp.getTargetNumber();
                Integer lunNumber = ptp.getLunNumber();

                // Null when no adapter's device matches; transport and adapter device then fall
                // back to DEFAULT_NOT_FOUND below.
                adapter = getHba( hbas, adapterName );

                // Adapter "vmhba1" with channel 0, target 2 and LUN 5 gives "vmhba1:C0:T2:L5".
                String runTimeName = adapterName + ":C" + channellNumber + ":T" + targetNumber + ":L" + lunNumber;

                /*
                 * plugstoreTopologyName is expected in the form
                 * <adapter-transport>-<target-transport>-<device-name>, separated by "-"
                 */

                String atran = plugstoreTopologyName;
                String ttran = plugstoreTopologyName;
                String deviceName = plugstoreTopologyName;
                String deviceDisplayName = DEFAULT_NOT_FOUND;

                // For "a-t-d" the tokens give atran "a", ttran "t" and device "d". With more
                // tokens the device is the last one, and tokens between index 1 and the last are
                // not kept. Without any '-' all three keep the whole name and the display name
                // stays DEFAULT_NOT_FOUND.
                if ( plugstoreTopologyName.contains( "-" ) ) {
                    String[] tokens = plugstoreTopologyName.split( "-" );
                    atran = tokens[0];
                    ttran = tokens[1];
                    deviceName = tokens[tokens.length - 1];
                    deviceDisplayName = getLunForName( deviceName, luns );
                } else {
                    LOGGER.error( "plugstore topology name did not contain '-' as expected: " + plugstoreTopologyName );
                }

                // Plugins are matched on the path key, while the state lookup below matches on the
                // path name.
                String plugin = getPluginName( plugstoreTopology.getPlugin(), ptp.getKey() );

                String state = getState( mpathInfo, ptp.getName() );

                String transport = determineTransport( adapter );

                String adapterDevice = DEFAULT_NOT_FOUND;
                if ( adapter != null ) {
                    adapterDevice = adapter.getDevice();
                }

                result.put( namingStrategy.format( MPATH_RUNTIME, keyCounter ), runTimeName );
                result.put( namingStrategy.format( MPATH_STATE, keyCounter ), state );
                result.put( namingStrategy.format( MPATH_DEVICENAME, keyCounter ), deviceName );
                result.put( namingStrategy.format( MPATH_DEVICEDISPLAYNAME, keyCounter ), deviceDisplayName );
                result.put( namingStrategy.format( MPATH_ADAPTER, keyCounter ), adapterDevice );
                result.put( namingStrategy.format( MPATH_CHANNELL, keyCounter ), Integer.toString( channellNumber ) );
                result.put( namingStrategy.format( MPATH_TARGET, keyCounter ), Integer.toString( targetNumber ) );
                result.put( namingStrategy.format( MPATH_LUN, keyCounter ), Integer.toString( lunNumber ) );
                result.put( namingStrategy.format( MPATH_PLUGIN, keyCounter ), plugin );
                result.put( namingStrategy.format( MPATH_TRANSPORT, keyCounter ), transport );
                result.put( namingStrategy.format( MPATH_ADAPTERTRANSPORT, keyCounter ), atran );
                result.put( namingStrategy.format( MPATH_TARGETTRANSPORT, keyCounter ), ttran );

                // Incremented once per path, so the keys run from index 0 without gaps.
                keyCounter++;

            }
        }

        return result;
    }

    /**
     * Returns the display name of the first LUN whose canonical name equals deviceName; a null LUN
     * array or no match gives DEFAULT_NOT_FOUND.
     */
    private String getLunForName( String deviceName, ScsiLun[] luns ) {

        if ( luns != null ) {
            for ( ScsiLun lun : luns ) {
                if ( deviceName.equals( lun.getCanonicalName() ) ) {
                    return lun.getDisplayName();
                }
            }
        }
        return DEFAULT_NOT_FOUND;

    }

    /**
     * Classifies the adapter by case-insensitive substrings of its key, tested in the order fibre
     * channel, parallel, iSCSI. A null adapter, a null key or no match gives DEFAULT_NOT_FOUND.
     */
    protected String determineTransport( HostHostBusAdapter adapter ) {

        String result = DEFAULT_NOT_FOUND;
        if ( adapter != null ) {
            String key = adapter.getKey();
            if ( key != null ) {
                if ( key.toLowerCase().contains( "fibrechannel" ) ) {
                    result = "fc";
                } else if ( key.toLowerCase().contains( "parallel" ) ) {
                    result = "parallel";
                } else if ( key.toLowerCase().contains( "internetscsi" ) ) {
                    result = "iscsi";
                }
            }
        }
        return result;

    }

    /**
     * Scans every entry instead of stopping at the first match, so if names repeat, the last
     * match's state wins. "disabled" is reported as "off", any other state as given, and no match
     * gives DEFAULT_NOT_FOUND.
     */
    protected String getState( HostMultipathStateInfoPath[] mpathInfo, String pName ) {
        String result = DEFAULT_NOT_FOUND;
        LOGGER.debug( "Getting the state of the path" );
        for ( HostMultipathStateInfoPath path : mpathInfo ) {
            if ( path.getName().equals( pName ) ) {
                LOGGER.debug( "found matching path for " + pName );
                if ( path.getPathState().equals( "disabled" ) ) {
                    result = "off"; // disabled paths are reported as off
                } else {
                    result = path.getPathState();
                }
            }
        }

        return result;
    }

    /**
     * Returns the name of the first plugin whose claimed paths include key exactly. Plugins with
     * no claimed paths are skipped, and an unmatched key gives "(unclaimed)".
     */
    protected String getPluginName( HostPlugStoreTopologyPlugin[] plugins, String key ) {
        LOGGER.debug( "Searching for plugin name for " + key );
        for ( HostPlugStoreTopologyPlugin plugin : plugins ) {
            if ( plugin.getClaimedPath() != null ) {
                for ( String claimPath : plugin.getClaimedPath() ) {
                    if ( claimPath.equals( key ) ) {
                        LOGGER.debug( "Found plugin " + plugin.getName() );
                        return plugin.getName();
                    }
                }
            }
        }
        LOGGER.debug( "Plugin not found, returning (unclaimed)" );
        return "(unclaimed)";
    }

    /**
     * Returns the first adapter whose device equals adapterName, skipping adapters with no device,
     * or null when none matches.
     */
    protected HostHostBusAdapter getHba( HostHostBusAdapter[] hbas, String adapterName ) {
        LOGGER.debug( "Searching for correspoinding hba for " + adapterName );
        for ( HostHostBusAdapter hba : hbas ) {
            LOGGER.debug( "checking " + hba.getKey() );
            if ( ( hba.getDevice() != null ) && hba.getDevice().equals( adapterName ) ) {
                LOGGER.debug( "found hba key:" + hba.getKey() );
                return hba;
            }
        }
        return null;

    }

}
