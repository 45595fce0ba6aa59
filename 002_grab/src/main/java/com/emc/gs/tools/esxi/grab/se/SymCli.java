package com.emc.gs.tools.esxi.grab.se;

import com.emc.gs.common.wsf.oscmd.OsCommandRunner;
import com.emc.gs.common.wsf.oscmd.StreamGobbler;
import com.emc.gs.common.wsf.oscmd.StreamGobblerFileWriter;
import com.emc.gs.common.wsf.oscmd.StreamGobblerLogger;
import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Subclasses must fill environment and EXES before calling initVersion. Every command's first
 * element must be a key in EXES.
 */
public abstract class SymCli
{
    private static final Logger LOGGER = Logger.getLogger(SymCli.class);

    /**
     * The sub folder under the output sub folder which will contain the SYMCLI related output files
     */
    protected static final String OUPPUT_FILE_PATH_FOLDER = "se" + File.separator;

    /**
     * The SYMCLI executables, keyed by command name
     */
    protected static Map<String, File> EXES = new HashMap<String, File>();

    /**
     * Commands to execute
     */
    protected static final String[][] SHARED_COMMANDS = {
        { "symcli", "-def" },
        { "syminq" },
        { "syminq", "hba" },
        { "syminq", "hba", "-fibre" },
        { "syminq", "hba", "-scsi" },
        { "symdg", "list" },
        { "symdg", "-v", "list" },
        { "symcg", "list" },
        { "symcfg", "list" },
        { "symcfg", "-v", "list" },
        { "symcfg", "-db" },
        { "symcfg", "-semaphores", "list" },
        { "symhost", "show", "-config" },
        { "stordaemon", "list" },
        { "stordaemon", "-v", "list" } 
    };

    /**
     * Version String
     */
    protected static final String[] VERSION_COMMAND = { "symcli", "-def" };

    /**
     * To display messages to the user
     */
    protected UserMessage userMessage;

    /**
     * To write the command outputs to
     */
    protected CommandOutputFile commandOutputFile = null;

    protected boolean autoExecute;

    /**
     * Stores the version number for its current executable
     */
    public String version = null;

    protected boolean symCliFound;

    protected Map<String, String> environment;

    protected void initVersion()
    {
        // Requires a "symcli" entry in EXES, so initExecutables must have run first.
        File executable = EXES.get(VERSION_COMMAND[0]);
        if (executable.canExecute())
        {
            SymCliVersionGobbler stdOutGobbler = new SymCliVersionGobbler();
            StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);
    
            try
            {
                // The version command runs without the environment map that executeCommand passes.
                OsCommandRunner.runCommand(new File("."), stdOutGobbler, errorGobbler, getAbsoluteCommand(VERSION_COMMAND));
            }
            catch (Exception e)
            {
                LOGGER.error("SE SYMCLI Failed to get version", e);
            }
        }
    }

    /**
     * Implementations fill the static EXES map, which all instances share. The last instance
     * constructed therefore decides which executables every instance runs.
     */
    protected abstract void initExecutables(String installDirPath);

    /**
     * May return null. The constructors then fall back to the default install folder.
     */
    protected abstract String getInstallPathFromOs();

    private String[] getAbsoluteCommand(String[] command)
    {
        String[] absoluteCommand = new String[command.length];
        System.arraycopy(command, 0, absoluteCommand, 0, command.length);
        // Only the first element is replaced. For example, {"syminq", "hba"} becomes
        // [<dir>/syminq, hba].
        absoluteCommand[0] = EXES.get(command[0]).getAbsolutePath();

        return absoluteCommand;
    }

    /**
     * @return whether the SYMCLI application has been found
     */
    public boolean isSymCliFound()
    {
        return symCliFound;
    }

    /**
     * Executes the SYMCLI commands if SYMCLI is present
     */
    public void executeCommands()
    {
        userMessage.println();

        userMessage.infoMessage("Running SE SYMCLI commands", LOGGER, false);

        if (isSymCliFound())
        {
            for (String[] command : SHARED_COMMANDS)
            {
                executeCommand(command);
            }
        }
        else
        {
            userMessage.println();
            userMessage.infoMessage("SYMCLI not found....continuing", LOGGER, true);
        }

        userMessage.println();
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Executes a SYMCLI command and writes its output to a file
     * @param command
     * @return true if the command was executed successfully, false otherwise
     */
    private boolean executeCommand(String[] command)
    {
        // write a . to indicate progress to the user
        userMessage.infoMessage(".", null, false);

        StreamGobblerFileWriter stdOutGobbler = null;
        try
        {
            try
            {
                File outputFile = getOutputFile(command);
                if (outputFile == null)
                {
                    LOGGER.error("Unable to Create file for " + getExecutableCommand(command));
                    return false;
                }

                // to print the command output to a file
                stdOutGobbler = new StreamGobblerFileWriter(outputFile);

                // to print an error to the log
                StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);

                // Every command runs with the SYMCLI_CONNECT variables from environment.
                OsCommandRunner.runCommand(new File("."), stdOutGobbler, errorGobbler, null, environment, getAbsoluteCommand(command));
            }
            // if an exception is thrown we log an error and return false, so we always 
            // execute this code
            finally
            {
                if (stdOutGobbler != null)
                {
                    stdOutGobbler.close();
                }
            }

            // true means only that nothing threw, even if the command wrote to stderr.
            return true;
        }
        catch (Exception e)
        {
            LOGGER.error("Error executing " + getExecutableCommand(command), e);
            return false;
        }
    }

    /**
     * Specifies a file to put the output from the command execution
     * @return
     * @throws IOException
     */
    private File getOutputFile(String[] command) throws IOException
    {
        // command without the first element/index which is the executable
        String[] commandParams = new String[command.length - 1];
        // Example: {"symdg", "-v", "list"} names the file from "symdg" and ["-v", "list"]. A
        // one-element command gives an empty parameter array.
        System.arraycopy(command, 1, commandParams, 0, commandParams.length);

        // get the output file from the command output writer with the correct path and
        // what we want to call the file, the file will be created
        return commandOutputFile.createFile(OUPPUT_FILE_PATH_FOLDER,
            CommandOutputFile.getOutputFileName(command[0], commandParams), getExecutableCommand(command));
    }

    private String getExecutableCommand(String[] command)
    {
        // the command parts joined by spaces
        StringBuffer stringBuffer = new StringBuffer();
        for (String commandParam : command)
        {
            stringBuffer.append(" ");
            stringBuffer.append(commandParam);
        }

        // trim drops the leading space the loop adds, so {"syminq", "hba"} becomes "syminq hba".
        return stringBuffer.toString().trim();
    }

    /**
     * For gathering information from the output of the version command
     */
    private class SymCliVersionGobbler extends StreamGobbler
    {
        private static final String VERSION_LINE_PREFIX = "Symmetrix Command Line Interface (SYMCLI) Version";
        private static final String VERSION_LINE_TEXT_BEFORE_NUM = "Version V";

        @Override
        protected void processLine(String line)
        {
            // Only the first valid version line counts. Once version is set, later lines are
            // ignored.
            if (version == null && line.startsWith(VERSION_LINE_PREFIX))
            {
                String[] splitLine = line.split(VERSION_LINE_TEXT_BEFORE_NUM);
                if (splitLine.length > 1)
                {
                    // Keeps the text after "Version V" up to the next space. For example, "...
                    // Version V1.2 more" gives "1.2".
                    version = splitLine[1].substring(0, splitLine[1].indexOf(" "));

                    // must contain '.' to be a version number
                    if (!version.contains("."))
                    {
                        // A result without '.' is dropped, so a later line can still set the
                        // version.
                        version = null;
                    }
                }
            }
        }
    }
}
