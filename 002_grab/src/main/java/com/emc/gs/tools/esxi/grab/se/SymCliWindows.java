/*
 * Windows counterpart of the Linux SYMCLI setup. It maps each command name in the shared static
 * EXES table to its .exe under the install directory and sets the remote connection variables
 * through WindowsUtils. The SymCli command run is enabled only when symcli.exe is executable.
 */
package com.emc.gs.tools.esxi.grab.se;

import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;
import com.emc.gs.tools.esxi.grab.utils.WindowsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SymCliWindows extends SymCli
{
    private static final String DEFAULT_WINDOWS_SYM_CLI_INSTALL_DIR = "C:/Program Files/EMC/SYMCLI/bin";

    public SymCliWindows(String symCliConnectEnviromentValue, CommandOutputFile commandOutputFile, boolean autoExecute, boolean quietMode)
    {
        userMessage = new UserMessage(quietMode);

        String symCliDir = getInstallPathFromOs();

        // getInstallPathFromOs here never returns null, so this fallback is not reached; the
        // directory still goes unchecked until the canExecute test below.
        if (symCliDir == null)
        {
            symCliDir = DEFAULT_WINDOWS_SYM_CLI_INSTALL_DIR;
        }

        String symApiServer = symCliConnectEnviromentValue;
        if (symApiServer == null)
        {
            symApiServer = "SYMAPI_SERVER"; // set to default
        }

        environment = new HashMap<String, String>();
        environment.put("SYMCLI_CONNECT", symApiServer);
        environment.put("SYMCLI_CONNECT_TYPE", "REMOTE");

        // Must come after the environment map is built, because initExecutables walks it to set
        // each non-null pair.
        initExecutables(symCliDir);

        this.commandOutputFile = commandOutputFile;
        this.autoExecute = autoExecute;

        symCliFound = EXES.get("symcli").canExecute();

        if (symCliFound)
        {
            initVersion();
        }
    }

    @Override
    protected void initExecutables(String installDirPath)
    {
        File symCliInstallDir = new File(installDirPath);

        // Keys are bare command names so that SymCli.getAbsoluteCommand can replace the first word
        // of a command such as {syminq, hba} with the .exe path.
        EXES.put("symcli", new File(symCliInstallDir, "symcli.exe"));
        EXES.put("syminq", new File(symCliInstallDir, "syminq.exe"));
        EXES.put("symdg", new File(symCliInstallDir, "symdg.exe"));
        EXES.put("symcg", new File(symCliInstallDir, "symcg.exe"));
        EXES.put("symcfg", new File(symCliInstallDir, "symcfg.exe"));
        EXES.put("symhost", new File(symCliInstallDir, "symhost.exe"));
        EXES.put("stordaemon", new File(symCliInstallDir, "stordaemon.exe"));

        // Set the environment variables for symcli
        for (Map.Entry<String, String> entry : environment.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();

            if ((key != null) && (value != null))
            {
                WindowsUtils.setEnvVar(key, value);
            }
        }
    }

    @Override
    protected String getInstallPathFromOs()
    {
        // Returns the fixed default rather than querying the OS, so SYMCLI is only found if it is
        // installed in this directory.
        return DEFAULT_WINDOWS_SYM_CLI_INSTALL_DIR;
    }
}
