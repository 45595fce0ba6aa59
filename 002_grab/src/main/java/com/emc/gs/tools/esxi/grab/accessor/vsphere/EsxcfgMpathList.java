/*
 * Turns the index-keyed path data gathered by the parent accessor into a multi-line listing with
 * one block per path. Each block has a header row, one indented labelled line per attribute,
 * optional WWNN/WWPN lines and a separator entry. getData reads the parent's map from index 0
 * upward and stops at the first index with no device name, so it relies on the parent writing
 * gap-free indices with the same naming strategy and constants. The private helpers test a
 * transport identifier for a colon-separated pair, then slice and colon-format the 16 characters
 * on either side of its last colon.
 */
package com.emc.gs.tools.esxi.grab.accessor.vsphere;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class EsxcfgMpathList
    extends HostMultipathStateInfo {

    /**
     * Three-space indent put before every attribute line so it sits under its header row.
     */
    private static final String SP3 = "   ";
    private static final Logger LOGGER = Logger.getLogger(EsxcfgMpathList.class);

    public EsxcfgMpathList( ViHostConnectionManager mgr, String outputFile, boolean valuesOnly ) {
        super( mgr, outputFile, valuesOnly );
    }

    @Override
    public Map<String, String> getData( ExecutionRequest request ) throws Exception {
        // The parent's entries are keyed by constant plus index and are read back here through the
        // same namingStrategy.format calls, so any change to that key format must be made on both
        // sides.
        Map<String, String> data = super.getData( request );
        // LinkedHashMap keeps insertion order, so paths come out by index and each path's lines in
        // the order they are put below.
        Map<String, String> result = new LinkedHashMap<String, String>();

        int count = 0;
        boolean hasMore = true;
        // The loop ends when the device-name lookup for the current index returns null, which
        // happens at the first index the parent never wrote; an empty parent map gives an empty
        // result.
        while ( hasMore ) {

            String runTimeName = data.get( namingStrategy.format( MPATH_RUNTIME, count ) );
            String state = data.get( namingStrategy.format( MPATH_STATE, count ) );
            String deviceName = data.get( namingStrategy.format( MPATH_DEVICENAME, count ) );
            String deviceDisplayName = data.get( namingStrategy.format( MPATH_DEVICEDISPLAYNAME, count ) );
            String adapterDevice = data.get( namingStrategy.format( MPATH_ADAPTER, count ) );
            String channellNumber = data.get( namingStrategy.format( MPATH_CHANNELL, count ) );
            String targetNumber = data.get( namingStrategy.format( MPATH_TARGET, count ) );
            String lunNumber = data.get( namingStrategy.format( MPATH_LUN, count ) );
            String plugin = data.get( namingStrategy.format( MPATH_PLUGIN, count ) );
            String transport = data.get( namingStrategy.format( MPATH_TRANSPORT, count ) );
            String atran = data.get( namingStrategy.format( MPATH_ADAPTERTRANSPORT, count ) );
            String ttran = data.get( namingStrategy.format( MPATH_TARGETTRANSPORT, count ) );

            // With adapter identifier "a", target identifier "t" and device "d" the header reads
            // "a-t-d".
            String headerRow = atran + "-" + ttran + "-" + deviceName;

            if ( deviceName != null ) {

                result.put( "esxcfg-mpath-l-header" + count, headerRow );

                result.put( "rtname" + count, SP3 + "Runtime Name: " + runTimeName );
                result.put( "device" + count, SP3 + "Device: " + deviceName );
                result.put( "dsplay" + count, SP3 + "Device Display Name: " + deviceDisplayName );
                result.put( "adaptr" + count, SP3 + "Adapter: " + adapterDevice + " Channel: " + channellNumber + " Target: "
                                              + targetNumber + " LUN: " + lunNumber );
                result.put( "adptid" + count, SP3 + "Adapter Identifier: " + atran );
                result.put( "trgtid" + count, SP3 + "Target Identifier: " + ttran );
                result.put( "plugin" + count, SP3 + "Plugin: " + plugin );
                result.put( "dstate" + count, SP3 + "State: " + state );
                result.put( "transp" + count, SP3 + "Transport: " + transport );

                // Detail lines are added only for identifiers that pass the same colon and length
                // test the extract methods apply.
                if ( containsTransportDetails( atran ) ) {
                    result.put( "adtran"
                                + count, SP3 + "Adapter Transport Details: WWNN: " + extractWwnn( atran ) + " WWPN: "
                                         + extractWwpn( atran ) );
                }
                if ( containsTransportDetails( ttran ) ) {
                    result.put( "trtran"
                                + count, SP3 + "Target Transport Details: WWNN: " + extractWwnn( ttran ) + " WWPN: "
                                         + extractWwpn( ttran ) );
                }

                // A null-valued key acts as a separator entry between paths; the index suffix
                // keeps each marker key unique.
                result.put( "LINEBREAK#" + count, null );

                // Advancing only inside this branch leaves count one past the last path written.
                count++;
            } else {
                hasMore = false;
            }

        }
        return result;
    }

    /**
     * True for identifiers longer than 32 characters that contain a colon, such as the
     * 36-character example below; null and shorter strings give false.
     */
    private boolean containsTransportDetails( String string ) {
        return ( string != null ) && string.contains( ":" ) && ( string.length() > 32 );
    }

    private String extractWwpn( String id ) {
        String result = DEFAULT_NOT_FOUND;
        LOGGER.debug( "extractWwpn from " + id );
        if ( ( id != null ) && id.contains( ":" ) && ( id.length() > 32 ) ) {
            // The WWPN is the 16 characters right after the last colon. For
            // "fc.20000000c9abcdef:10000000c9abcdef" (36 chars) the last colon is at 19, giving
            // "10000000c9abcdef". Fewer than 16 characters after that colon, as in an iSCSI name,
            // are taken as they are.
            int colonIndex = id.lastIndexOf( ":" ); // find the last
            String rawWwpn = id.substring( colonIndex + 1, Math.min( colonIndex + 17, id.length() ) );// move to the end of the initial :
            // +17 to build a 16 index long id.
            return formatWwn( rawWwpn );
        }
        return result;
    }

    /**
     * The lookbehind on \G splits the string into two-character pieces that are joined with
     * colons, so "10000000c9abcdef" becomes "10:00:00:00:c9:ab:cd:ef". With an odd length the last
     * piece is a single character, and null gives an empty string.
     */
    private String formatWwn( String rawWwn ) {
        LOGGER.debug( "formatting wwn " + rawWwn );
        StringBuffer result = new StringBuffer();
        if ( rawWwn != null ) {
            for ( String part : rawWwn.split( "(?<=\\G.{2})" ) ) {
                if ( result.length() == 0 ) {
                    result.append( part );
                } else {
                    result.append( ":" + part );
                }
            }
        }
        return result.toString();
    }

    /**
     * Uses the same null, colon and length guard as extractWwpn and falls back to
     * DEFAULT_NOT_FOUND in the same way.
     */
    private String extractWwnn( String id ) {
        String result = DEFAULT_NOT_FOUND;
        LOGGER.debug( "extractWwnn from " + id );
        if ( ( id != null ) && id.contains( ":" ) && ( id.length() > 32 ) ) {
            int colonIndex = id.lastIndexOf( ":" ); // find the last
            // The WWNN is the 16 characters just before the last colon, e.g. "20000000c9abcdef" in
            // the example above, or all before the colon when it sits before index 16.
            String rawWwnn = id.substring( Math.max( colonIndex - 16, 0 ), colonIndex );// move to -16 from the colon
            return formatWwn( rawWwnn );
        }
        return result;
    }

}
