/*
 * Reads the host's storage device info over the vSphere connection and flattens every host bus
 * adapter into indexed key/value entries, followed by a total count. getData fetches the device
 * info and passes it, with a new ordered map, to populateHbaInfo, which fills that map in place.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostStorageDeviceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HostBusAdapterInfo
    extends AbstractVsphereAccessor {

    /**
     * The public constants are base names that namingStrategy.format combines with an adapter
     * index; the total key is formatted without an index.
     */
    public static final String TOTAL_HOST_BUS_ADAPTOR = "TotalHostBusAdaptor";
    public static final String STATUS = "Status";
    public static final String PCI = "Pci";
    public static final String MODEL = "Model";
    public static final String DRIVER = "Driver";
    public static final String DEVICE = "Device";
    public static final String BUS = "BUS";
    public static final String KEY = "Key";

    private final Logger LOGGER = Logger.getLogger( HostBusAdapterInfo.class );

    public HostBusAdapterInfo( ViHostConnectionManager mgr, String outputFile, boolean valuesOnly ) {
        super( mgr, outputFile, valuesOnly );
    }

    @Override
    public Map<String, String> getData( ExecutionRequest request ) throws Exception {
        Map<String, String> result = new LinkedHashMap<String, String>();
        LOGGER.debug( "Getting storage device info" );
        HostStorageDeviceInfo hsdi = host.getHostStorageSystem().getStorageDeviceInfo();
        populateHbaInfo( hsdi, result );
        return result;
    }

    private void populateHbaInfo( HostStorageDeviceInfo hsdi, Map<String, String> result ) {
        int counter = 0;
        // Each adapter gets the same seven attributes under its own index, so all fields of the
        // n-th adapter share one suffix.
        for ( HostHostBusAdapter hba : hsdi.getHostBusAdapter() ) {
            result.put( namingStrategy.format( KEY, counter ), hba.getKey() );
            // Bus is a primitive int and is converted to text here; the other fields are stored as
            // returned.
            result.put( namingStrategy.format( BUS, counter ), Integer.toString( hba.getBus() ) );
            result.put( namingStrategy.format( DEVICE, counter ), hba.getDevice() );
            result.put( namingStrategy.format( DRIVER, counter ), hba.getDriver() );
            result.put( namingStrategy.format( MODEL, counter ), hba.getModel() );
            result.put( namingStrategy.format( PCI, counter ), hba.getPci() );
            result.put( namingStrategy.format( STATUS, counter ), hba.getStatus() );
            // The counter advances before the separator key is written, so the break after adapter
            // 0 is "LINEBREAK#1". With two adapters the entries use indices 0 and 1, the breaks
            // are #1 and #2, and the total is "2".
            counter++;
            result.put( "LINEBREAK#" + counter, null ); // add line breaks in the output to separate the items
        }
        // After the loop the counter equals the number of adapters, so no adapters gives a total
        // of "0".
        result.put( namingStrategy.format( TOTAL_HOST_BUS_ADAPTOR ), "" + counter );
    }
}
