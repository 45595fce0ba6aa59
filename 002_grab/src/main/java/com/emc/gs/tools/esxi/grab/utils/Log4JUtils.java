package com.emc.gs.tools.esxi.grab.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.varia.LevelRangeFilter;

/**
 * Contains various helper methods for controlling Log4J behaviors and
 * configurations.
 */
public class Log4JUtils
{
   /** The logging pattern to use when adding a log appender. */
   public static final String DEFAULT_LOG_PATTERN = "%d{ABSOLUTE} %5p %c{1}:%L - %m%n";

   /** Contains all the log appenders used by this application. */
   private static final List<Appender> logAppenders = new ArrayList<Appender>();

   /**
    * Private constructor for Log4JUtils.
    */
   private Log4JUtils()
   {
      // do nothing.
   }

   /**
    * Adds a log appender to the Logger with the provided logFile using the
    * {@link Log4JUtils#DEFAULT_LOG_PATTERN} pattern.
    * 
    * @param logger
    *           The logger to add a log appender to.
    * @param logFile
    *           The logfile to use for the log appender.
    * @see Log4JUtils#addLogAppender(Logger, File, String, Filter)
    */
   public static void addLogAppender(Logger logger, File logFile)
   {
      addLogAppender(logger, logFile, DEFAULT_LOG_PATTERN, null);
   }

   /**
    * Adds a log appender to the Logger with the provided logFile using the
    * provided logPattern.
    * 
    * @param logger
    *           The logger to add a log appender to.
    * @param logFile
    *           The logfile to use for the log appender.
    * @param logPattern
    *           The logging pattern for the appender.
    * @see Log4JUtils#addLogAppender(Logger, File, String, Filter)
    */
   public static void addLogAppender(Logger logger, File logFile, String logPattern)
   {
      addLogAppender(logger, logFile, logPattern, null);
   }

   /**
    * Adds an appender to the provided logger. This will create a new log file
    * and set the logging pattern to the provided logPattern. If an odd
    * exception occurs, it will be encapsulated so that the log file doesn't
    * block app execution.
    * 
    * @param logger
    *           The Logger to add the appender to.
    * @param logFile
    *           The File used for the appender.
    * @param logPattern
    *           The logging pattern for the appender.
    * @param logFilter
    *           An optional filter for the appender, may be null.
    */
   public static void addLogAppender(Logger logger, File logFile, String logPattern, Filter logFilter)
   {
      try
      {
         // create the folder paths if they are not already setup
         File parentFile = logFile.getParentFile();
         // A log file with no parent folder gives a null parentFile here; the resulting exception
         // is caught below and only logged.
         if (!parentFile.exists())
         {
            parentFile.mkdirs();
         }
         logFile.createNewFile();

         FileAppender logAppender = new ClosableFileAppender(logFile, logPattern);
         if (logFilter != null)
         {
            // The filter is attached before the appender is activated and added to the logger, so
            // no event gets through unfiltered.
            logAppender.addFilter(logFilter);
         }
         logAppender.activateOptions();
         logger.addAppender(logAppender);
         if (logger.isDebugEnabled())
         {
            logger.debug("Log File " + logFile.getAbsolutePath() + " added.");
         }
         // Recorded only after setup succeeds, so closeLoggingAppenders never sees a half-built
         // appender.
         logAppenders.add(logAppender);
      }
      catch (Throwable t)
      {
         // log error but don't stop execution
         logger.error("Failed to setup Logfile " + logFile, t);
      }
   }

   /**
    * Adds a console appender to the root logger.
    */
   public static void addConsoleAppender()
   {
      // Each call adds another console appender, so calling it twice prints every message twice.
      Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%-5p [%t]: %m%n")));
   }

   /**
    * Returns a {@link Filter} that will allow only log statements at the info
    * level to be allowed.
    * 
    * @return The {@link LevelRangeFilter} that shows only INFO statements.
    */
   public static Filter infoOnlyLevelMatchFilter()
   {
      LevelRangeFilter filter = new LevelRangeFilter();
      filter.setLevelMin(Level.INFO);
      filter.setLevelMax(Level.INFO);
      // Setting min and max both to INFO passes only INFO. With acceptOnMatch, INFO events are
      // accepted at once, skipping any later filters; all other levels are denied.
      filter.setAcceptOnMatch(true);
      return filter;
   }

   /**
    * Returns a {@link Filter} that will allow only log statements at the warn
    * level and above.
    * 
    * @return The {@link LevelRangeFilter} that contains the default filter to
    *         show only WARN or GREATER statements.
    */
   public static Filter warnOrGreaterLevelMatchFilter()
   {
      return getGreaterThanLevelFilter(Level.WARN);
   }

   /**
    * Returns a {@link Filter} that will allow only log statements at the debug
    * level and above.
    * 
    * @return The {@link LevelRangeFilter} that contains the default filter to
    *         show only DEBUG or GREATER statements.
    */
   public static Filter debugOrGreaterLevelMatchFilter()
   {
      return getGreaterThanLevelFilter(Level.DEBUG);
   }

   /**
    * Returns a {@link LevelRangeFilter} with no max level and the min level
    * set to the provided {@link Level} parameter.
    * 
    * @param level
    *           The minimum level to accept.
    * @return The new {@link LevelRangeFilter}.
    */
   private static LevelRangeFilter getGreaterThanLevelFilter(Level level)
   {
      LevelRangeFilter filter = new LevelRangeFilter();
      filter.setLevelMin(level);
      // No max level is set, so there is no upper bound and every level from the given one up is
      // accepted.
      filter.setAcceptOnMatch(true);
      return filter;
   }

   /**
    * Closes all the logging appenders that were creates for this application.
    */
   public static void closeLoggingAppenders()
   {
      for (Appender appender : logAppenders)
      {
         // The list is not cleared and the appenders stay attached to their loggers. Later events
         // to a ClosableFileAppender are dropped.
         appender.close();
      }
   }

   /**
    * Removes all the appenders from the provided logger.
    */
   public static void removeAllLogAppenders(Logger logger)
   {
      // This does not touch logAppenders, so closeLoggingAppenders still closes the removed file
      // appenders.
      logger.removeAllAppenders();
   }
}
