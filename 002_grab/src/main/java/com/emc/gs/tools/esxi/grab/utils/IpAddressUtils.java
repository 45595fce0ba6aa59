package com.emc.gs.tools.esxi.grab.utils;

/**
 * Helper class for resolving IpAddresses.
 */
public class IpAddressUtils
{
   private IpAddressUtils()
   {
      // do nothing.
   }

   /**
    * Tests if the provided ip address is a reserved address.
    * 
    * @param ipAddress
    *           The IP Address to check.
    * @return true if the IP is either 127.0.0.1 or 255.255.255.255
    */
   public static boolean isReserved(String ipAddress)
   {
      // Exact string match: other forms of these addresses, such as leading zeros, are not seen as
      // reserved.
      return (ipAddress.equals("127.0.0.1") || ipAddress.equals("255.255.255.255"));
   }
   
   public static boolean isValidIPv4(String ipAddress) {
	    String[] ipParts = ipAddress.split("\\.", -1);
	    // An IPv4 address has exactly four parts
	    if (ipParts.length != 4) {
	        return false;
	    }
	    for (String part : ipParts) {
	        // X in 1.X.2.3 and every X in 254.6.5.X need to be between 0-255
	        if (!part.matches("^[0-9]{1,3}")) {
	            return false;
	        }
	        int i = Integer.parseInt(part);
	        if (i < 0 || i > 255) {
	            return false;
	        }
	    }
	    return true;
	}
}
