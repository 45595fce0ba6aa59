/*
 * Locates the SYMCLI binaries on a Linux host and prepares them for the shared command run in
 * SymCli. The constructor picks an install directory (the OS lookup, else the default) and builds
 * the remote connection environment. It then has initExecutables fill the static EXES map and hand
 * each environment pair to LinuxUtils. Only after that does it test the symcli binary and, if it
 * is executable, call initVersion, which reads the same EXES entry.
 */
package com.emc.gs.tools.esxi.grab.se;

import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.LinuxUtils;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SymCliLinux extends SymCli
{
    private static final String DEFAULT_LINUX_SYM_CLI_INSTALL_DIR = "/opt/emc/SYMCLI/bin";

    public SymCliLinux(String symCliConnectEnviromentValue, CommandOutputFile commandOutputFile, boolean autoExecute, boolean quietMode)
    {
        userMessage = new UserMessage(quietMode);

        // look up the SYMCLI install directory from the OS
        String symCliDir = getInstallPathFromOs();

        // A null lookup falls back to the fixed default directory without checking that it exists;
        // a wrong path only shows up later as symCliFound being false.
        if (symCliDir == null)
        {
            symCliDir = DEFAULT_LINUX_SYM_CLI_INSTALL_DIR;
        }

        String symApiServer = symCliConnectEnviromentValue;
        if (symApiServer == null)
        {
            symApiServer = "SYMAPI_SERVER"; // set to default
        }

        // The environment map must exist before initExecutables, which iterates it; calling that
        // method first would dereference a null map.
        environment = new HashMap<String, String>();
        environment.put("SYMCLI_CONNECT", symApiServer);
        environment.put("SYMCLI_CONNECT_TYPE", "REMOTE");

        initExecutables(symCliDir);

        this.commandOutputFile = commandOutputFile;
        this.autoExecute = autoExecute;

        // EXES is static, so this test and initVersion see whichever subclass filled the map last.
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

        EXES.put("symcli", new File(symCliInstallDir, "symcli"));
        EXES.put("syminq", new File(symCliInstallDir, "syminq"));
        EXES.put("symdg", new File(symCliInstallDir, "symdg"));
        EXES.put("symcg", new File(symCliInstallDir, "symcg"));
        EXES.put("symcfg", new File(symCliInstallDir, "symcfg"));
        EXES.put("symhost", new File(symCliInstallDir, "symhost"));
        EXES.put("stordaemon", new File(symCliInstallDir, "stordaemon"));

        // Set the environment variables for symcli
        for (Map.Entry<String, String> entry : environment.entrySet())
        {
            String key = entry.getKey();
            String value = entry.getValue();

            if ((key != null) && (value != null))
            {
                LinuxUtils.setEnvVar(key, value);
            }
        }
    }

    @Override
    protected String getInstallPathFromOs()
    {
        String retVal = null;

        String file = LinuxUtils.getInstallPath("symcli");
        // A file result such as /opt/x/bin/symcli yields its directory /opt/x/bin, and a directory
        // result is used as is. A path that is neither, or a null lookup, leaves null so the
        // constructor uses the default.
        if (file != null)
        {
            File installPath = new File(file);
            if (installPath.isFile())
            {
                retVal = installPath.getParent();
            }
            else if (installPath.isDirectory())
            {
                retVal = installPath.getAbsolutePath();
            }
        }

        return retVal;
    }
}
