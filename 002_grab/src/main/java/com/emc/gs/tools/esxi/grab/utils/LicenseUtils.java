package com.emc.gs.tools.esxi.grab.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Utility class to assist with the functions needed to ensure that the
 * execution license has been accepted.
 */
public class LicenseUtils
{

   /** Option to accept license */
   private static final String ACCEPT_Y = "y";
   /** Option to accept license */
   private static final String ACCEPT_YES = "yes";
   /** The internal logger for this class. */
   private static final Logger LOGGER = Logger.getLogger(LicenseUtils.class);
   /** Indicates the name of the License file. */
   public static final String LICENSE_FILE = "EMC_LEGAL_NOTICE.txt";
   /** Prompt asking the user to accept the license */
   private static final String USER_PROMPT_ACCEPT_LICENSE = "DO YOU AGREE TO ACCEPT THE TERMS & CONDITIONS OF THIS LEGAL AGREEMENT (Y/N): ";

   /**
    * Private constructor for creating new instances of the LicenseUtils object.
    * This class should not be instantiated.
    */
   private LicenseUtils()
   {
      // do nothing.
   }

   /**
    * Copies the License file to the specified directory.
    * 
    * @param destDir
    *           The destination directory for the copied license file.
    */
   public static void copyLicenseToDirectory(File destDir)
   {
      try
      {
         // The license is read from the classpath and written as EMC_LEGAL_NOTICE.txt in destDir.
         URL license = LicenseUtils.class.getClassLoader().getResource(LICENSE_FILE);
         File licenseFile = new File(destDir, LICENSE_FILE);
         FileUtils.copyURLToFile(license, licenseFile);
      }
      catch (IOException e)
      {
         LOGGER.error("Failed To copy License File to " + destDir.getName(), e);
      }
   }

   /**
    * Asks The user to accept the license.
    * 
    * @return true if the user provided "y" or "yes". Else, false...
    */
   public static boolean askUserToAcceptLicense()
   {
      showUserLicense();
      System.out.println();
      System.out.print(USER_PROMPT_ACCEPT_LICENSE);
      // This Scanner is never closed, which leaves System.in open for later reads.
      Scanner in = new Scanner(System.in);
      // nextLine throws NoSuchElementException if standard input is already closed.
      String response = in.nextLine();
      // Only "y" or "yes" count as acceptance, in any case. The input is not trimmed, so " y" is
      // refused and an empty line means no.
      if (response != null && (response.equalsIgnoreCase(ACCEPT_Y) || response.equalsIgnoreCase(ACCEPT_YES)))
      {
         return true;
      }
      return false;
   }

   /**
    * Shows the License File to the user.
    */
   private static void showUserLicense()
   {
      InputStream license = null;
      try
      {
         license = LicenseUtils.class.getClassLoader().getResourceAsStream(LICENSE_FILE);
         System.out.println(IOUtils.toString(license));
      }
      catch (IOException e)
      {
         LOGGER.error("Failed To Show License File to User", e);
      }
      finally
      {
         // closeQuietly also copes with a null stream.
         IOUtils.closeQuietly(license);
      }
   }
}
