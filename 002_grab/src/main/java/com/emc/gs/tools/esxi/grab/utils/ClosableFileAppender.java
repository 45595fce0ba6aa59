package com.emc.gs.tools.esxi.grab.utils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A {@link FileAppender} that drops logging events once it has been closed.
 */
public class ClosableFileAppender extends FileAppender
{
   /**
    * Creates a new Custom Closable File Appender.
    * 
    * @param logFile
    *           the file to log to
    * @param logPattern
    *           the pattern for the log layout
    * @throws IOException
    *            if the log file cannot be opened
    * @see {@link Log4JUtils#DEFAULT_LOG_PATTERN}
    */
   public ClosableFileAppender(File logFile, String logPattern) throws IOException
   {
      super(new PatternLayout(logPattern), logFile.getAbsolutePath());
   }

   @Override
   public void append(LoggingEvent event)
   {
      // closed is set once close() runs, for example from Log4JUtils.closeLoggingAppenders; later
      // events are dropped silently instead of being written to a closed stream.
      if (!this.closed)
      {
         super.append(event);
      }

   }
}
