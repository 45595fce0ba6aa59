package com.emc.gs.tools.esxi.grab.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads string values from the Windows registry through the system's reg command.
 */
public class WinRegistry
{
   private static final Logger LOGGER = Logger.getLogger(WinRegistry.class);

   public static final int HKEY_CURRENT_USER = 0x80000001;
   public static final int HKEY_LOCAL_MACHINE = 0x80000002;

   private WinRegistry()
   {
   }

   /**
    * Returns the data of the named string value under the key, or null when the key or value is
    * absent. Throws when reg can not be started, as off Windows.
    */
   public static String readString(int hkey, String key, String valueName) throws Exception
   {
      String root = (hkey == HKEY_LOCAL_MACHINE) ? "HKLM" : "HKCU";
      Process process = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName)
            .redirectErrorStream(true).start();
      String result = null;
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      try
      {
         // A value line reads "    <name>    REG_SZ    <data>".
         String line;
         while ((line = reader.readLine()) != null)
         {
            String[] parts = line.trim().split("\\s{4}", 3);
            if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_"))
            {
               result = parts[2];
            }
         }
      }
      finally
      {
         reader.close();
      }
      process.waitFor();
      LOGGER.debug(root + "\\" + key + " " + valueName + " = " + result);
      return result;
   }
}
