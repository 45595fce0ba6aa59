/*
 * Finds the Navisphere CLI executables on Windows, reading the install location from the registry
 * and falling back to a fixed directory; as on Linux, the constructor fills the executables before
 * storing the other fields and calling initVersion.
 */
package com.emc.gs.tools.esxi.grab.navi;

import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;
import com.emc.gs.tools.esxi.grab.utils.WindowsUtils;

import java.io.File;

/**
 * Sub classed Navi CLI helper class for Windows systems. Implements element specific to
 * platform e.g. installation directory, etc.
 *
 */
public class NaviCliWindows extends NaviCli {
	private static final String DEFAULT_WINDOWS_NAVI_CLI_INSTALL_DIR = "C:/Program Files/EMC/Navisphere CLI"; //$NON-NLS-1$
	/**
	 * Registry key under HKLM, and the name of the value within it that holds the install
	 * directory.
	 */
	private static final String NAVI_CLI_WINDOWS_REGISTRY_KEY = "SOFTWARE\\EMC\\Navisphere CLI"; //$NON-NLS-1$
	private static final String INSTALLED_LOCATION_WINDOWS_REGISTRY_KEY = "InstalledLocation"; //$NON-NLS-1$

	public NaviCliWindows(CommandOutputFile commandOutputFile, boolean autoExecute, boolean quietMode) {
		this.userMessage = new UserMessage(quietMode);
		initExecutables(getInstallPathFromOs());
		// Reached with both executables unset when the registry gives no path or a directory that
		// does not exist.
		if (!isNaviCliFound() && !isNaviSecCliFound()) {
			initExecutables(DEFAULT_WINDOWS_NAVI_CLI_INSTALL_DIR);
		}
		
		this.commandOutputFile = commandOutputFile;
		this.autoExecute = autoExecute;
		initVersion();
	}

	@Override
	protected String getInstallPathFromOs() {
		return WindowsUtils.getInstallPathFromRegistryHKLM
			(NAVI_CLI_WINDOWS_REGISTRY_KEY, INSTALLED_LOCATION_WINDOWS_REGISTRY_KEY);
		
	}
	
	@Override
	public void setNaviInstallDirPath(String naviInstallDirPath) {
		initExecutables(naviInstallDirPath);
		initVersion();
	}
	
	@Override
	protected void initExecutables(String installDirPath) {
		// Cleared first so a failed lookup never leaves earlier executables set; the path is used
		// as given, with no reduction of a file to its parent.
		naviCliExe = null;
		naviSecCliExe = null;
		if (installDirPath != null) {
			File installDir = new File(installDirPath);
			if (installDir.exists()) {
				naviCliExe = new File(installDir, NaviExecutables.NaviCli.getWinExecutable());
				naviSecCliExe = new File(installDir, NaviExecutables.NaviSECCli.getWinExecutable());
			}
		}
	}
	
}
