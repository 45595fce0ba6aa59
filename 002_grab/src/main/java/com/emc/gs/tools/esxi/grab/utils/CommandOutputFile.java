package com.emc.gs.tools.esxi.grab.utils;

import com.emc.gs.tools.esxi.grab.config.CustomerProfile;
import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Represents the output file for a command and contains logic for parsing
 * execution results into the output file as well as creating any index records.
 * </p>
 * For each output file created in the captures folder, an entry in the
 * index.html and index.txt files located within the provided
 * <code>grabFolder</code> is made as well.
 */
public class CommandOutputFile
{
   /** Class level logger */
   private static final Logger LOGGER = Logger.getLogger(CommandOutputFile.class);

   /** Extension for created files. */
   private static final String OUPPUT_FILE_EXTENSION = ".txt";

   /** Filename for the text based index file */
   private static final String TEXT_INDEX_FILENAME = "index.txt";

   /** Filename for the html based index file. */
   private static final String HTML_INDEX_FILENAME = "index.html";

   /** Contains the grab folder location for this execution. */
   private final File grabFolder;

   /** Contains the customer profile for today's harvest run. */
   private final CustomerProfile customerProfile;

   /** Contains the target hostname for the current command. */
   private String hostName;

   /**
    * Returns the name for an output file
    * 
    * @param executable
    *           The name of the executable.
    * @param commandParams
    *           The parameters for the executable.
    * @return String contains the output filename.
    */
   public static String getOutputFileName(String executable, String[] commandParams)
   {
      // Example: "esxcfg-nics" with {"-l"} gives "esxcfg-nics_-l.txt"; with no parameters it gives
      // "esxcfg-nics.txt".
      String path = executable;
      for (String commandParam : commandParams)
      {
         path += "_" + commandParam;
      }
      path += OUPPUT_FILE_EXTENSION;

      // lower-case names avoid duplicates on case-insensitive filesystems
      return path.toLowerCase();
   }

   /**
    * Creates a new CommandOutputFile to represent a file in the output folder.
    * 
    * @param grabFolder
    *           Contains the root folder for grab executions.
    * @param customerProfile
    *           Contains the customer profile for this harvest run.
    * @param hostName
    *           Contains the hostname for today's harvest.
    */
   public CommandOutputFile(File grabFolder, CustomerProfile customerProfile, String hostName)
   {
      this.grabFolder = grabFolder;
      this.customerProfile = customerProfile;
      this.hostName = hostName;
   }

   /**
    * Creates a new output file at the provided path within the grab root
    * folder. The path is split at its last "/" into subfolder and file name.
    * 
    * @param fullFilePath
    *           Contains the path of the file within the grab root folder
    *           (ex. /captures/basics/file.txt)
    * @param command
    *           Contains the command executed to generate this output file.
    * @return Contains the created output file.
    * 
    * @throws IOException
    *            if there are problems creating the file.
    */
   public File createFile(String fullFilePath, String command) throws IOException
   {
      // The path must contain a "/"; otherwise lastIndexOf returns -1 and substring throws.
      String subFolderPath = fullFilePath.substring(0, fullFilePath.lastIndexOf("/"));
      // "/captures/basics/file.txt" gives "/captures/basics" and "file.txt".
      String fileName = fullFilePath.substring(fullFilePath.lastIndexOf("/") + 1);
      return createFile(subFolderPath, fileName, command);
   }

   /**
    * Creates a new output file within the specified <code>subFolderPath</code>
    * within the grab root folder with the provided <code>fileName</code>.
    * 
    * @param subFolderPath
    *           Contains the path of the subfolder within the grab root folder
    *           (ex. /captures/basics)
    * @param fileName
    *           Contains the name of the file.
    * @param command
    *           Contains the command executed to generate this output file.
    * @return Contains the created output file, or null if it already existed
    *         or could not be created.
    * 
    * @throws IOException
    *            if there are problems creating the file.
    */
   public File createFile(String subFolderPath, String fileName, String command) throws IOException
   {
      File subfolder = null;
      if (subFolderPath != null)
      {
         // A leading "/" in subFolderPath is still resolved under grabFolder.
         subfolder = new File(grabFolder, subFolderPath);
      }
      else
      {
         subfolder = grabFolder;
         // "." marks the root in the index entries, and the HTML index checks for it.
         subFolderPath = ".";
      }

      subfolder.mkdirs();
      File fileCreated = new File(subfolder, fileName);
      // create the file if it doesn't already exist
      if (!fileCreated.exists() && fileCreated.createNewFile())
      {

         writeFileHeader(fileCreated, command);
         addToTextIndexFile(subFolderPath, fileName);
         addToHtmlIndexFile(subFolderPath, fileName);
         LOGGER.info("Created File: " + subFolderPath + File.separator + fileName);
         return fileCreated;
      }
      return null;
   }

   /**
    * Creates a new output file from the provided {@link ExecutionRequest}.
    * 
    * @param request
    *           The request containing the information for producing an output
    *           file.
    * @param outputFile
    *           The output filename.
    * @param command
    *           The command used to generate the output file.
    * @return The created output file.
    * @throws IOException
    *            if there are problems creating the file.
    */
   public File createFile(ExecutionRequest request, String outputFile, String command) throws IOException
   {
      // assigns the hostname so it can be reported out in the fileheader
      this.hostName = request.getResolvedHostName();
      return createFile(outputFile, command);
   }

   /**
    * Adds an entry into the index.html file for the current output file.
    * 
    * @param subFolderPath
    *           Contains the output subfolder.
    * @param fileName
    *           The output filename.
    * @throws IOException
    *            if there are problems reading or writing to the index file.
    */
   private void addToHtmlIndexFile(String subFolderPath, String fileName) throws IOException
   {
      File indexFile = new File(grabFolder, HTML_INDEX_FILENAME);
      // newFile is true only when this call created the index, and only then is the opening table
      // tag written.
      boolean newFile = indexFile.createNewFile();
      FileWriter fileWriter = null;
      BufferedWriter bufferedWriter = null;
      try
      {
         // The writer is opened in append mode, so its writes go after the end left by the
         // truncation below.
         fileWriter = new FileWriter(indexFile, true);
         bufferedWriter = new BufferedWriter(fileWriter);
         // init file
         if (newFile)
         {
            writeLine(bufferedWriter, "<TABLE>", null);
         }
         else
         {
            // open table to add new rows
            RandomAccessFile raf = null;
            try
            {
               raf = new RandomAccessFile(indexFile, "rw");
               // Cuts off the closing table line written last time, so the new row lands inside
               // the table: "</TABLE>" (8 characters) plus the line separator newLine wrote.
               raf.setLength(raf.length() - 8 - System.lineSeparator().length());
            }
            finally
            {
               if (raf != null)
               {
                  raf.close();
               }
            }
         }
         if (".".equals(subFolderPath))
         {
            writeLine(bufferedWriter, "<TR><TD>File : <a href=" + fileName + ">", fileName + "</a></TD>");
         }
         else
         {
            writeLine(bufferedWriter, "<TR><TD>File : <a href=" + subFolderPath + File.separator + fileName + ">", fileName
                  + "</a></TD>");
         }
         writeLine(bufferedWriter, "<TD>Directory : <a href=" + subFolderPath + ">", subFolderPath + "</a></TD></TR>");
         // close the html table
         writeLine(bufferedWriter, "</TABLE>", null);
      }
      finally
      {
         if (bufferedWriter != null)
         {
            bufferedWriter.close();
         }
         if (fileWriter != null)
         {
            fileWriter.close();
         }
      }

   }

   /**
    * Adds an entry into the index.txt file for the current output file.
    * 
    * @param subFolderPath
    *           Contains the output subfolder.
    * @param fileName
    *           The output filename.
    * @throws IOException
    *            if there are problems reading or writing to the index file.
    */
   private void addToTextIndexFile(String subFolderPath, String fileName) throws IOException
   {
      File indexFile = new File(grabFolder, TEXT_INDEX_FILENAME);
      indexFile.createNewFile();
      FileWriter fileWriter = null;
      BufferedWriter bufferedWriter = null;
      try
      {
         fileWriter = new FileWriter(indexFile, true);
         bufferedWriter = new BufferedWriter(fileWriter);
         // Each entry is one line such as "file.txt@/captures/basics", or "file.txt@." for the
         // root.
         writeLine(bufferedWriter, fileName, "@" + subFolderPath);
      }
      finally
      {
         if (bufferedWriter != null)
         {
            bufferedWriter.close();
         }
         if (fileWriter != null)
         {
            fileWriter.close();
         }
      }
   }

   /**
    * Writes the file header to the newly created output file.
    * 
    * @param fileToWriteTo
    *           The output file to write the header to.
    * @param command
    *           The command used to generate the file output.
    * @throws IOException
    *            if there are problems writing to the output file.
    */
   private void writeFileHeader(File fileToWriteTo, String command) throws IOException
   {
      FileWriter fileWriter = null;
      BufferedWriter bufferedWriter = null;
      try
      {
         // Not appending: the file was just created empty, so the header starts it.
         fileWriter = new FileWriter(fileToWriteTo);
         bufferedWriter = new BufferedWriter(fileWriter);
         writeLine(bufferedWriter, "################################################", null);
         writeLine(bufferedWriter, "# This text has been added by EMCGrab          #", null);
         writeLine(bufferedWriter, "# Copyright (C) 2008-2011 by EMC Corporation   #", null);
         writeLine(bufferedWriter, "# All rights reserved.                         #", null);
         writeLine(bufferedWriter, "################################################", null);
         // Null profile fields are skipped by writeLine, leaving the label with nothing after it.
         writeLine(bufferedWriter, "# Party Number : ", customerProfile.getPartyNumber());
         writeLine(bufferedWriter, "# Customer : ", customerProfile.getCustomer());
         writeLine(bufferedWriter, "# Contact Name : ", customerProfile.getContactName());
         writeLine(bufferedWriter, "# Contact Phone : ", customerProfile.getContactPhone());
         writeLine(bufferedWriter, "# Contact eMail : ", customerProfile.getContactEmail());
         writeLine(bufferedWriter, "# Service Request Number : ", customerProfile.getServiceRequestNumber());
         writeLine(bufferedWriter, "# Hostname : ", hostName);
         writeLine(bufferedWriter, "# Command used to generate this file : ", command);
         writeLine(bufferedWriter, "# Output Filename : ", fileToWriteTo.getName());
         writeLine(bufferedWriter, "# Date : ", new Date().toString());
         writeLine(bufferedWriter, "################################################", null);
      }
      finally
      {
         if (bufferedWriter != null)
         {
            // Closing the BufferedWriter also closes the FileWriter; the second close has no
            // effect.
            bufferedWriter.close();
         }
         if (fileWriter != null)
         {
            fileWriter.close();
         }
      }

   }

   /**
    * Writes a single line to the specified {@link BufferedWriter} with the
    * provided startOfLine and endOfLine parameters.
    * 
    * @param bufferedWriter
    *           The {@link BufferedWriter} to write to.
    * @param startOfLine
    *           Text to start the line with.
    * @param endOfLine
    *           Text to end the line with. If null is provided, then this
    *           parameter gets skipped.
    * @throws IOException
    *            if there are problems writing to output file.
    */
   private void writeLine(BufferedWriter bufferedWriter, String startOfLine, String endOfLine) throws IOException
   {
      bufferedWriter.write(startOfLine);
      // BufferedWriter.write throws on a null String, so null is skipped here instead of written.
      if (endOfLine != null)
      {
         bufferedWriter.write(endOfLine);
      }
      bufferedWriter.newLine();
   }
}
