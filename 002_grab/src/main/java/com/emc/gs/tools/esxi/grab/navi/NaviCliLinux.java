/*
 * Finds the Navisphere CLI executables on Linux: the constructor tries the path the system
 * reports, then a fixed directory, and only then stores the remaining fields and calls
 * initVersion; setNaviInstallDirPath redoes both steps for a given path.
 */
package com.emc.gs.tools.esxi.grab.navi;

import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.LinuxUtils;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;

import java.io.File;

/**
 * Sub classed Navi CLI helper class for Linux. Implements element specific to
 * platform e.g. installation directory, etc.
 *
 */
public class NaviCliLinux extends NaviCli {
	private static final String DEFAULT_NAVI_CLI_INSTALL_DIR = "/opt/Navisphere/bin"; //$NON-NLS-1$

	public NaviCliLinux(CommandOutputFile commandOutputFile, boolean autoExecute, boolean quietMode) {
		this.userMessage = new UserMessage(quietMode);
		initExecutables(getInstallPathFromOs());
		// The fixed directory is tried only when neither executable was found, which includes a
		// null system path.
		if (!isNaviCliFound() && !isNaviSecCliFound()) {
			initExecutables(DEFAULT_NAVI_CLI_INSTALL_DIR);
		}
		
		this.commandOutputFile = commandOutputFile;
		this.autoExecute = autoExecute;
		initVersion();
	}

	@Override
	protected String getInstallPathFromOs() {
		// Looks up the lower-cased NaviCli name first, and NaviSECCli only when that returns null.
		String retVal = LinuxUtils.getInstallPath(NaviExecutables.NaviCli.toString().toLowerCase());
		if (retVal == null) {
			retVal = LinuxUtils.getInstallPath(NaviExecutables.NaviSECCli.toString().toLowerCase());
		}
		return retVal;
	}

	@Override
	public void setNaviInstallDirPath(String naviInstallDirPath) {
		initExecutables(naviInstallDirPath);
		initVersion();
	}
	
	@Override
	protected void initExecutables(String installDirPath) {
		// Cleared first, so a null or missing directory leaves neither set rather than keeping
		// earlier results.
		naviCliExe = null;
		naviSecCliExe = null;
		if (installDirPath != null) {
			File installDir = new File(installDirPath);
			// A path naming a file is reduced to its parent directory.
			if (installDir.isFile()) {
				installDir = installDir.getParentFile();
			}
			if (installDir.exists()) {
				naviCliExe = new File(installDir, NaviExecutables.NaviCli.getLinuxExecutable());
				naviSecCliExe = new File(installDir, NaviExecutables.NaviSECCli.getLinuxExecutable());
			}
		}
	}

}
