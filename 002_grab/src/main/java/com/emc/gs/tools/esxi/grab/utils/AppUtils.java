package com.emc.gs.tools.esxi.grab.utils;

import com.emc.gs.common.wsf.oscmd.OsCommandRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Scanner;

import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Contains static utility methods used by the application.
 */
public class AppUtils
{
   private static final String MSG_EXPIRED = "Sorry, This application has expired. Please check with GSTools team for new release.";
   private static final String MSG_APP_ALREADY_RUNNING = "Detected running process or existance of .lock file";
   private static final String ERROR_LOCK_FILE_CREATION = "Unable to Create Application .lock file";

   /**
    * Method to ensure only one execution is going on.
    */
   public static void alreadyRunning()
   {
      // The lock check and lock creation both use the working directory, so two runs share a lock
      // only when started from the same folder.
      File folder = new File(".");
      // Lock files made below are named ".GRAB", a random part, then ".lock", so this pattern
      // matches them. It is checked before this run creates its own lock, so this run's own lock
      // is never seen here.
      String[] files = folder.list(new WildcardFileFilter("*GRAB*.lock"));
      if (files.length > 0)
      {
         System.out.println(MSG_APP_ALREADY_RUNNING);
         SystemExit.alreadyRunningError(true);
      }
      try
      {
         // deleteOnExit removes the lock only when the JVM exits normally; a killed process leaves
         // the lock behind, and it then blocks every later run from this folder.
         File.createTempFile(".GRAB", ".lock", folder).deleteOnExit();
      }
      catch (IOException e)
      {
         System.out.println(ERROR_LOCK_FILE_CREATION);
         SystemExit.alreadyRunningError(true);
      }
   }

   /**
    * Checks if the current time is past the provided expiryDate. Throws a
    * SystemExit error if the the test case fails. Also prints out the Version
    * Resource File contents and the Expired Text.
    * 
    * @param expiryDate
    *           The expiry expiryDate for this installation.
    * @param versionResourcePath
    *           The Version Resource File path.
    */
   public static void systemExitAfterDate(Date expiryDate, String versionResourcePath)
   {
      Date currenttime = new Date();
      // Strictly after: at the exact expiry instant the application still runs.
      if (currenttime.after(expiryDate))
      {
         try
         {
            displayVersionPage(versionResourcePath);
         }
         catch (Throwable t)
         {
            System.out.println(t.getMessage());
         }
         System.out.println(MSG_EXPIRED);
         SystemExit.completeFail(false);
      }
   }

   /**
    * Method to display version information.
    * 
    * @param resourcePath
    *           The Version Resource File path.
    * @throws Exception
    *            if there is an error reading the Version Resource File.
    */
   public static void displayVersionPage(String resourcePath) throws Exception
   {
      try
      {
         displayResourceFile(resourcePath);
      }
      catch (Exception e)
      {
         throw new Exception("Error displaying Version info screen", e);
      }
   }

   /**
    * Method to display usage/help information.
    * 
    * @param resourcePath
    *           The Usage Resource File path.
    * @throws Exception
    *            if there is an error reading the Usage Resource File.
    */
   public static void displayHelpPage(String resourcePath) throws Exception
   {
      try
      {
         displayResourceFile(resourcePath);
      }
      catch (Exception e)
      {
         throw new Exception("Error displaying Help info screen", e);
      }
   }

   /**
    * Reads a Resource File and prints it's contents out to the Console.
    * 
    * @param resourcePath
    *           The Resource File name.
    * @throws Exception
    *            if there is an error reading the Resource File.
    */
   public static void displayResourceFile(String resourcePath) throws Exception
   {
      InputStream is = AppUtils.class.getClassLoader().getResourceAsStream(resourcePath);
      Scanner sc = null;
      try
      {
         sc = new Scanner(is);
         // hasNext looks for a token, not a line, so lines at the end that hold only whitespace
         // are not printed.
         while (sc.hasNext())
         {
            System.out.println(sc.nextLine());
         }
      }
      finally
      {
         // Closing the Scanner also closes the resource stream.
         sc.close();
      }

   }

   /**
    * Delete call to be executed via windows/linux command, repeated every two
    * seconds for about forty seconds.
    * 
    * @param path
    *           to be deleted Folder/File
    * @param quietLogging
    *           if true, no progress is printed to the console
    */
   public static void deleteRecursiveWithCmd(File path, boolean quietLogging)
   {
      // Appenders are closed first so log files inside the folder are no longer held open while it
      // is deleted.
      Log4JUtils.closeLoggingAppenders();

      if (path.exists())
      {
         final String name = path.getName();
         long startTime = new Date().getTime();
         long now = 0L;
         if (!quietLogging)
         {
            System.out.print("Cleaning temporary data");
         }
         // 10000 * 4 = 40000 ms; with a 2 s sleep before each attempt this gives about 20 delete
         // attempts.
         final long maxWaitMillis = 10000 * 4L;
         // The delete command is run again each round until the 40 s have passed.
         while (now < maxWaitMillis)
         {
            try
            {
               Thread.sleep(2000L);
               if (!quietLogging)
                  System.out.print(".");
               if (SystemProperties.getInstance().isWindows())
               {
                  OsCommandRunner.runCommand(path.getParentFile(),
                        new String[] { "cmd.exe", "/C", "rd", name, "/s", "/q" });
               }
               else if (SystemProperties.getInstance().isLinux())
               {
                  OsCommandRunner.runCommand(path.getParentFile(), new String[] { "rm", "-rf", name });
               }
            }
            catch (IOException ioex)
            {
               System.out.print(ioex.toString());
            }
            catch (Exception e)
            {
               return;
            }
            now = new Date().getTime() - startTime;
         }
      }
   }

   /**
    * Delete files if exists
    * 
    * @param f
    *           the file or directory to delete
    * @throws IOException
    *            if a file could not be deleted
    */
   static void delete(File f) throws IOException
   {
      // Children are deleted first, because File.delete removes a directory only when it is empty.
      if (f.isDirectory())
      {
         for (File c : f.listFiles())
         {
            delete(c);
         }
      }
      // Stops at the first failure, leaving the remaining entries in place.
      if (!f.delete())
      {
         throw new IOException("Failed to delete the file because: " + getReasonForFileDeletionFailureInPlainEnglish(f));
      }
   }

   /**
    * Identify actual reason for the file delete failure
    * 
    * @param file
    *           the file that could not be deleted
    * @return reason
    */
   static String getReasonForFileDeletionFailureInPlainEnglish(File file)
   {
      try
      {
         // Existence is checked first, so a missing file is never reported as locked.
         if (!file.exists())
         {
            return "It doesn't exist in the first place.";
         }
         else if (file.isDirectory() && file.list().length > 0)
         {
            return "It's a directory and it's not empty.";
         }
         else
         {
            return "Somebody else has it open, we don't have write permissions, or somebody stole my disk.";
         }
      }
      catch (SecurityException e)
      {
         return "We're sandboxed and don't have filesystem access.";
      }
   }
}
