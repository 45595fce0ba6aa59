package com.emc.gs.tools.esxi.grab.pp;

import com.emc.gs.common.wsf.oscmd.OsCommandRunner;
import com.emc.gs.common.wsf.oscmd.StreamGobbler;
import com.emc.gs.common.wsf.oscmd.StreamGobblerFileWriter;
import com.emc.gs.common.wsf.oscmd.StreamGobblerLogger;
import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;
import com.emc.gs.tools.esxi.grab.utils.WindowsUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is responsible for executing PowerPath remote commands 
 *
 */
public class RemotePowerPath
{
    /**
     * HOST_COMMAND_PARAM followed by the host IP is always appended as the last argument of every
     * remote command.
     */
    private static final Logger LOGGER = Logger.getLogger(RemotePowerPath.class);

    private static final String HOST_COMMAND_PARAM = "host=";

    /**
     * The default windows directory where the rpowermt executable can be found
     */
    private static final String DEFAULT_WINDOWS_INSTALL_DIR = "C:/Program Files/EMC/PowerPath/rpowermt";

    /**
     * The sub folder under the output sub folder which will contain the 
     * PowerPath related output files
     */
    private static final String OUPPUT_FILE_PATH_FOLDER = "pp";

    /**
     * PowerPath remote commands to execute (other than the dump command)
     */
    private static final String[][] COMMANDS = { 
        { "version" }, 
        { "check_registration" }, 
        { "display" }, 
        { "display", "dev=all" }, 
        { "display", "options" }, 
        { "display", "ports" }, 
        { "display", "paths" }
    };

    /**
     * PowerPath dump profile remote commands
     */
    private static final String[] DUMP_COMMAND = { "dump" };

    /**
     * PowerPath version command
     */
    private static final String[] VERSION_COMMAND = { "version" };

    /**
     * The windows registry HKEY location for the rtools install
     */
    private static final String WINDOWS_REGISTRY_KEY = "SOFTWARE\\EMC\\PowerPath\\rtools";

    /**
     * The windows registry VALUE location for the rtools install location
     */
    private static final String INSTALLED_LOCATION_WINDOWS_REGISTRY_KEY = "InstallDir";

    /**
     * The PowerPath remote tool executable name
     */
    private static final String EXECUTABLE_NAME = "rpowermt";

    /**
     * The PowerPath remote tool windows executable name
     */
    private static final String EXE_EXTENSION = ".exe";

    /**
     * The pp remote tool executable
     */
    private File executable = null;

    /**
     * The version of the pp executable
     */
    public String version = null;

    /**
     * The lockbox used by the pp executable
     */
    public File lockbox = null;

    /**
     * To display messages to the user
     */
    private UserMessage userMessage;

    /**
     * Used to write the output 
     */
    private final CommandOutputFile commandOutputFile;

    /**
     * Creates a RemotePowerPath instance
     * @param commandOutputFile
     */
    public RemotePowerPath(CommandOutputFile commandOutputFile, boolean quietMode)
    {
        super();

        // The constructor runs rpowermt with the version command, so the message helper and the
        // executable lookup come before the output file is stored.
        userMessage = new UserMessage(quietMode);

        // The registry location is tried first. initExecutable resets the executable each time, so
        // the fallback call below replaces a failed lookup rather than adding to it.
        initExecutable(getInstallLocationFromRegistry());

        // if the PowerPath rpowermt was not found on the location from the registry,
        // try the default install location
        if (!isExecutableFound())
        {
            initExecutable(DEFAULT_WINDOWS_INSTALL_DIR);
        }

        this.commandOutputFile = commandOutputFile;
    }

    /**
     * Returns the first PATH entry of the current user that contains "rpowermt", or else the
     * InstallDir value under HKLM. Returns null when neither is found.
     */
    private String getInstallLocationFromRegistry()
    {
        String location = null;

        // get path from the current_user first
        String currentUserPath = WindowsUtils.getInstallPathFromRegistryHKCU("Environment", "PATH");
        if (currentUserPath != null)
        {
            // split to see if the rpowermt is in the path of the current user
            String[] paths = currentUserPath.split(";");
            for (String path : paths)
            {
                // This is a substring match on the whole entry, such as a folder named
                // ".../rpowermt". The entry is then used as the folder that must hold rpowermt.exe
                // directly.
                if (path.contains(EXECUTABLE_NAME))
                {
                    location = path;
                    break;
                }
            }
        }

        if (location == null)
        {
            // fall back to the install dir recorded in the machine registry
            location = WindowsUtils.getInstallPathFromRegistryHKLM(WINDOWS_REGISTRY_KEY, INSTALLED_LOCATION_WINDOWS_REGISTRY_KEY);
        }

        return location;
    }

    /**
     * Replaces whatever executable was found before. A null or non-existent path leaves no
     * executable.
     */
    public void setInstallDirPath(String installDirPath)
    {
        initExecutable(installDirPath);
    }

    private void initExecutable(String installDirPath)
    {
        // Only the executable is reset here. version and lockbox keep earlier values unless the
        // next version run overwrites them.
        executable = null;

        if (installDirPath != null)
        {
            File installDir = new File(installDirPath);

            if (installDir.exists())
            {
                // The file name is always "rpowermt.exe", whatever the platform.
                executable = new File(installDir, EXECUTABLE_NAME + EXE_EXTENSION);

                if (isExecutableFound())
                {
                    // get the version and lockbox from the executable
                    initVersionAndLockbox();
                }
            }
        }
    }

    public boolean isExecutableFound()
    {
        // canExecute is false for a file that does not exist, so this also covers a missing
        // executable.
        return executable != null && executable.canExecute();
    }

    /**
     * Gets the pp version and lockbox by executing the pp executable version command
     */
    private void initVersionAndLockbox()
    {
        // This gobbler is an inner class, so it writes straight into this instance's version and
        // lockbox fields as lines arrive.
        RpowermtVersionGobbler stdOutGobbler = new RpowermtVersionGobbler();
        StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);

        try
        {
            // create the command to execute
            String[] commandParams = new String[1 + VERSION_COMMAND.length];

            // set the executable at index 0
            commandParams[0] = executable.getAbsolutePath();
            // Builds "<absolute path> version" with no host= argument, so this queries the local
            // client.
            System.arraycopy(VERSION_COMMAND, 0, commandParams, 1, VERSION_COMMAND.length);

            OsCommandRunner.runCommand(new File("."), stdOutGobbler, errorGobbler, commandParams);
        }
        catch (Exception e)
        {
            // A failure is only logged. isExecutableFound stays true, but the lockbox may stay
            // null, so executeCommands will then skip the host.
            LOGGER.error("PowerPath Failed to get version", e);
        }
    }

    /**
     * @return the version
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * @return the lockbox
     */
    public File getLockbox()
    {
        return lockbox;
    }

    /**
     * The lockbox path comes only from the "Host file: " line of the version output. It is false
     * when that line never appeared or the file is gone.
     */
    public boolean isLockboxFound()
    {
        if (lockbox != null)
        {
            return lockbox.exists();
        }

        return false;
    }

    /**
     * Executes rpowermt remote commands only if the executable for powerpath can be found and a host is responding
     */
    public void executeCommands(String hostIp, String username, String password)
    {
        // The steps run in a fixed order: executable check, lockbox check, then adding the host,
        // then the commands. Each one must pass before the next runs.
        userMessage.println();
        userMessage.infoMessage("Running Remote PowerPath commands", LOGGER, true);

        if (isExecutableFound())
        {
            if (isLockboxFound())
            {
                userMessage.infoMessage("Running rpowermt against Host : " + hostIp + " ", LOGGER, false);

                // The host must be in the lockbox before any command can run against it, so a
                // failure here stops the whole run.
                if (!addHostToLockbox(hostIp, username, password))
                {
                    userMessage.infoMessage("Adding to PowerPath lockbox failed for Host:" + hostIp, LOGGER, true);
                    return;
                }

                // Calls the private overload, which probes the host before running anything.
                this.executeCommands(hostIp);
            }
            else
            {
                userMessage.println();
                userMessage.infoMessage("Lockbox for PowerPath rpowermt not found, skipping rpowermt calls", LOGGER, true);
                userMessage.infoMessage("To enable rpowermt calls please create a lockbox, for further details refer to the PowerPath documentation", LOGGER, true);
            }
        }
        else
        {
            userMessage.infoMessage("PowerPath rpowermt not found....continuing", LOGGER, true);
        }

        userMessage.println();
    }

    /**
     * Adds a Host to the lockbox
     * @param hostIp
     * @return true if the host was added successfully, false otherwise
     */
    public boolean addHostToLockbox(String hostIp, String username, String password)
    {
        boolean added = false;

        if (isExecutableFound() && isLockboxFound())
        {
            StreamGobblerLogger stdOutGobbler = new StreamGobblerLogger(Level.DEBUG);
            StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);

            try
            {
                // executeCommand appends host=<ip> after these arguments. The output only goes to
                // the log, not to an output file.
                String[] command = new String[] { "setup", "add_host", "username=" + username, "password=" + password };

                executeCommand(hostIp, command, stdOutGobbler, errorGobbler);

                // Success is judged only by whether any line reached stderr.
                if (!errorGobbler.hasBeenCalled())
                {
                    added = true;
                }
            }
            catch (Exception e)
            {
                // This failure is logged only at debug level. The caller just sees false.
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Adding to PowerPath lockbox failed for Host:" + hostIp, e);
                }
            }
        }

        return added;
    }

    /**
     * Executes PowerPath commands against a specified Host
     * @param hostIp
     * @return true if the commands were executed successfully for this Host, false otherwise
     */
    private boolean executeCommands(String hostIp)
    {
        boolean ok = false;

        if (isExecutableFound())
        {
            // are we able to communicate with this host, it might not be up or 
            // listening by this time
            if (isHostResponding(hostIp))
            {
                ok = true;

                // execute the commands
                for (String[] command : COMMANDS)
                {
                    // A failure of one command is logged inside executeCommand and does not stop
                    // the rest. ok stays true.
                    executeCommand(hostIp, command);
                }

                // The dump runs after the other commands through its own method, because its
                // output file is filled from stderr instead of stdout.
                executeDumpCommand(hostIp);
            }
        }
        else
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Failed to find " + EXECUTABLE_NAME + " for calls to " + hostIp);
            }
        }

        return ok;
    }

    /**
     * The probe counts the host as responding only when the command throws nothing, writes at
     * least one stdout line, and writes nothing to stderr.
     */
    private boolean isHostResponding(String hostIp)
    {
        boolean responding = true;

        StreamGobblerLogger stdOutGobbler = new StreamGobblerLogger(Level.DEBUG);
        StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);

        try
        {
            // COMMANDS[0] is {"version"}, so reordering COMMANDS changes the probe. This run is
            // only logged; the version output file is written later by the loop.
            executeCommand(hostIp, COMMANDS[0], stdOutGobbler, errorGobbler);
        }
        catch (Exception e)
        {
            logNotResponding(hostIp, e);
            responding = false;
        }

        // After an exception, this check usually fails as well, so "not responding" can be logged
        // twice.
        if (errorGobbler.hasBeenCalled() || !stdOutGobbler.hasBeenCalled())
        {
            logNotResponding(hostIp, null);
            responding = false;
        }

        return responding;
    }

    private void logNotResponding(String hostIp, Exception exception)
    {
        String logMessage = "";
        logMessage += "Host at " + hostIp + " is not responding, skipping this Host";
        LOGGER.info(logMessage);
        // The stack trace is only written when debug logging is on.
        if (exception != null && LOGGER.isDebugEnabled())
        {
            LOGGER.debug(logMessage, exception);
        }
    }

    /**
     * Executes a command for a specified Host
     * @param hostIp
     * @return true if the command was executed successfully for this Host, false otherwise
     */
    private boolean executeCommand(String hostIp, String[] command)
    {
        // Declared outside the inner try so the finally block can close the file even when the
        // command throws.
        StreamGobblerFileWriter stdOutGobbler = null;

        try
        {
            try
            {
                File outputFile = getOutputFile(hostIp, command);
                // When no file can be created, the command is not run at all.
                if (outputFile == null)
                {
                    LOGGER.error("Unable to Create file for " + getExecutableCommand(hostIp, command));
                    return false;
                }

                // to print the command output to a file
                stdOutGobbler = new StreamGobblerFileWriter(outputFile);

                // to print an error to the log
                StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);

                executeCommand(hostIp, command, stdOutGobbler, errorGobbler);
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

            // true means only that nothing threw. Lines written to stderr do not change the
            // result.
            return true;
        }
        catch (Exception e)
        {
            LOGGER.error("Error executing " + getExecutableCommand(hostIp, command), e);
            return false;
        }
    }

    /**
     * Executes the dump agent profile command
     * @param hostIp
     * @return true if the command was executed successfully for this Host, false otherwise
     */
    private boolean executeDumpCommand(String hostIp)
    {
        // Here the file writer takes the stderr stream and stdout goes to the log, the reverse of
        // executeCommand.
        StreamGobblerFileWriter errorGobbler = null;

        try
        {
            try
            {
                File outputFile = getOutputFile(hostIp, DUMP_COMMAND);
                if (outputFile == null)
                {
                    LOGGER.error("Unable to Create file for " + getExecutableCommand(hostIp, DUMP_COMMAND));
                    return false;
                }

                // to print the command output to a file
                errorGobbler = new StreamGobblerFileWriter(outputFile);

                // to print any std out message to the log
                StreamGobblerLogger stdOutGobbler = new StreamGobblerLogger(Level.DEBUG);

                executeCommand(hostIp, DUMP_COMMAND, stdOutGobbler, errorGobbler);
            }
            // if an exception is thrown we log an error and return false, so we always 
            // execute this code
            finally
            {
                if (errorGobbler != null)
                {
                    errorGobbler.close();
                }
            }

            return true;
        }
        catch (Exception e)
        {
            LOGGER.error("Error executing " + getExecutableCommand(hostIp, DUMP_COMMAND), e);
            return false;
        }
    }

    /**
     * Executes any command passed to this method for a specific Host
     * @param hostIp
     * @param command
     * @param stdOutGobbler
     * @param errorGobbler
     * @throws Exception
     */
    private void executeCommand(String hostIp, String[] command, StreamGobbler stdOutGobbler, StreamGobbler errorGobbler) throws Exception
    {
        // write a . to indicate progress to the user
        userMessage.infoMessage(".", null, false);

        // create the command to execute
        // +2 to include the executable at the start of the command and the host param at the end
        String[] commandParams = new String[2 + command.length];

        // set the executable at index 0
        commandParams[0] = executable.getAbsolutePath();
        System.arraycopy(command, 0, commandParams, 1, command.length);

        // set the host param as the last command param
        commandParams[commandParams.length - 1] = HOST_COMMAND_PARAM + hostIp;

        OsCommandRunner.runCommand(new File("."), stdOutGobbler, errorGobbler, commandParams);
    }

    /**
     * Specifies a file to put the output from the command execution 
     * @return
     * @throws IOException
     */
    private File getOutputFile(final String hostIp, String[] command) throws IOException
    {
        // Files for every rpowermt command are created under the "pp" sub folder.
        String subFolderPath = OUPPUT_FILE_PATH_FOLDER;

        // get the output file from the command output writer with the correct path and
        // what we want to call the file, the file will be created
        return commandOutputFile.createFile(subFolderPath, CommandOutputFile.getOutputFileName(EXECUTABLE_NAME, command).replace('=', '_'),
            getExecutableCommand(hostIp, command));
    }

    private String getExecutableCommand(final String hostIp, String[] command)
    {
        // of the form rpowermt <command params> host=<hostIp>
        StringBuffer stringBuffer = new StringBuffer(EXECUTABLE_NAME);
        for (String commandParam : command)
        {
            stringBuffer.append(" ");
            stringBuffer.append(commandParam);
        }

        stringBuffer.append(" ");
        stringBuffer.append(HOST_COMMAND_PARAM);
        stringBuffer.append(hostIp);

        return stringBuffer.toString();
    }

    /**
     * Reads the lockbox path and the client version from the output of the rpowermt version command
     */
    public class RpowermtVersionGobbler extends StreamGobbler
    {
        /**
         * Only lines that start with this prefix set the lockbox. The rest of the line, including
         * any trailing spaces, is taken as the path.
         */
        private static final String LOCKBOX_PATH_PREFIX = "Host file: ";
        private static final String CLIENT_VERSION = "client Version ";

        @Override
        protected void processLine(String line)
        {
            if (line.startsWith(LOCKBOX_PATH_PREFIX))
            {
                String lockboxPath = line.substring(LOCKBOX_PATH_PREFIX.length());
                lockbox = new File(lockboxPath);
            }
            else if (line.contains(CLIENT_VERSION))
            {
                // Takes the text after "client Version " up to any second occurrence. A later
                // matching line overwrites the earlier value.
                version = line.split(CLIENT_VERSION)[1];
            }
        }
    }
}
