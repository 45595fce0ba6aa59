package com.emc.gs.tools.esxi.grab.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utilities for determining/manipulating linux packages, etc. This class
 * contains methods that cannot be ran on Windows-based operating systems.
 */
public class LinuxUtils
{         

   /** Logger for this utility class **/
   private static Logger LOGGER = Logger.getLogger(LinuxUtils.class);

   /**
    * This method will use the <code>whereis</code> command to determine where
    * a package binary has been installed. The command is run through a
    * {@link ProcessBuilder} on the current machine.
    * <p>
    * 
    * @param packageBinaryName
    *           The case-sensitive name of the package binary to resolve. For
    *           example, <code>rpm</code>
    * @return The full path to the designated binary file, or "null" if the
    *         designated package cannot be identified.
    */
   public static String getInstallPath(String packageBinaryName)
   {
      String installPath = null;
      List<String> potentialMatches = new ArrayList<String>();

      /** Execute the whereis command on the OS. */
      String[] commandParams = new String[] { "whereis", packageBinaryName };
      ProcessBuilder builder = new ProcessBuilder(commandParams);
      /** This ensures that the error stream gets merged into the regular stream. */
      builder.redirectErrorStream(true);
      Process process = null;
      InputStream stdOut = null;
      BufferedReader reader = null;
      try
      {
         process = builder.start();
         stdOut = process.getInputStream();
         reader = new BufferedReader(new InputStreamReader(stdOut));
         String line = null;
         while ((line = reader.readLine()) != null)
         {
            /**
             * Here, we just find the potential matches for our search. It's
             * non-conclusive that this is what we're looking for.
             */
            if (line != null && !line.toLowerCase().contains("denied"))
            {
               potentialMatches.add(line);
            }
         }

         /**
          * If there were potential matches, we iterate over them and determine
          * which item in the list is the binary itself.
          */
         if (potentialMatches != null)
         {
            for (String item : potentialMatches)
            {
               LOGGER.debug("Potential Match: " + item);
               /** If the last part of the name matches our binary name... */
               if (item.endsWith(packageBinaryName))
               {
                  /**
                   * Attempt to compute the true location of the binary.
                   */
                  int slashLoc = item.indexOf("/", item.lastIndexOf(" ") + 1);
                  if (slashLoc >= 0)
                  {
                     // Takes the last path on the line, the one that ends with the binary name.
                     // Example: "rpm: /usr/lib/rpm /bin/rpm" gives "/bin/rpm".
                     installPath = item.substring(slashLoc).trim();
                     LOGGER.debug("Found package: " + installPath);
                     break;
                  }
               }
            }
         }

         reader.close();
         stdOut.close();
      }
      catch (Exception e)
      {
         // Any failure, including a failed start, is logged, and installPath stays null.
         LOGGER.error("Error getting package install path.", e);
      }
      finally
      {
         try
         {
            // Errors from closing again are ignored. This also covers streams that were never
            // opened because the process failed to start.
            reader.close();
            stdOut.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }
      }

      LOGGER.debug(packageBinaryName + " location: " + installPath);
      return installPath;
   }

   /**
    * Attempts to set the provided environment variable key to it's assigned
    * value by starting an <code>export</code> process.
    * </p>
    * <b>IMPORTANT:</b> Environment variables are case-sensitive.
    * 
    * @param key
    *           The environment variable key.
    * @param value
    *           The value to set the key to.
    */
   public static void setEnvVar(String key, String value)
   {
      // The process is started but not waited on, and start failures are only logged. The variable
      // lives in that shell alone; the SYMCLI commands get theirs from the environment they run with.
      ProcessBuilder builder = new ProcessBuilder("sh", "-c", "export \"$0\"=\"$1\"", key, value);
      try
      {
         builder.start();
      }
      catch (IOException e)
      {
         LOGGER.error("setEnvVar failed", e);
      }
   }
}
