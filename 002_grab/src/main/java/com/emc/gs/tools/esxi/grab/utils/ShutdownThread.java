package com.emc.gs.tools.esxi.grab.utils;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Shutdown hook that removes the grab folder when a run ends before the zip step removed it.
 */
public class ShutdownThread extends Thread
{
   private static final Logger LOGGER = Logger.getLogger(ShutdownThread.class);

   private final File grabFolder;

   private final boolean quiet;

   public ShutdownThread(File grabFolder, boolean quiet)
   {
      this.grabFolder = grabFolder;
      this.quiet = quiet;
   }

   @Override
   public void run()
   {
      if (grabFolder != null && grabFolder.exists())
      {
         LOGGER.info("Removing grab folder left behind " + grabFolder.getAbsolutePath());
         AppUtils.deleteRecursiveWithCmd(grabFolder, quiet);
      }
   }
}
