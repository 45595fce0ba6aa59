package com.emc.gs.tools.esxi.grab.utils;

import java.io.IOException;

import org.apache.log4j.Logger;

public class WindowsUtils
{
	private static Logger LOGGER = Logger.getLogger(WindowsUtils.class);

	// This class makes heavy use of the WinRegistry class

	/**
	 * Return the InstallPath form the HKEY_LOCAL_MACHINE in the Windows Registry.
	 * 
	 * @param regKeyLocation
	 *          section in the Registry to get location of the Install Path from
	 * @param regKey
	 *          the key that stores the Install Path
	 * @return InstallPath form the HKEY_LOCAL_MACHINE in the Windows Registry or
	 *         null if it cannot be determined
	 */
	public static String getInstallPathFromRegistryHKLM(String regKeyLocation, String regKey)
	{
		return getInstallPathFromRegistry(WinRegistry.HKEY_LOCAL_MACHINE, regKeyLocation, regKey);
	}

	/**
	 * Return the InstallPath form the HKEY_CURRENT_USER in the Windows Registry.
	 * 
	 * @param regKeyLocation
	 *          section in the Registry to get location of the Install Path from
	 * @param regKey
	 *          the key that stores the Install Path
	 * @return InstallPath form the HKEY_CURRENT_USER in the Windows Registry or
	 *         null if it cannot be determined
	 */
	public static String getInstallPathFromRegistryHKCU(String regKeyLocation, String regKey)
	{
		return getInstallPathFromRegistry(WinRegistry.HKEY_CURRENT_USER, regKeyLocation, regKey);

	}

	/**
	 * regSection is the root key handle, WinRegistry.HKEY_LOCAL_MACHINE or HKEY_CURRENT_USER.
	 */
	private static String getInstallPathFromRegistry(int regSection, String regKeyLocation, String regKey)
	{
		String retVal = null;

		try
		{
			retVal = WinRegistry.readString(regSection, regKeyLocation, regKey);

		}
		catch (Exception e)
		{
			// Any exception is logged and turned into a null return, so null is the only failure
			// signal callers get.
			LOGGER.error("Failed to get install location from Registry", e);
		}

		return retVal;
	}

	/**
	 * Starts a Windows command shell process that runs 'set' for the given
	 * environment variable.
	 * 
	 * @param key
	 *          the name of the environment variable
	 * @param value
	 *          the value of the new environment variable
	 */
	public static void setEnvVar(String key, String value)
	{
		ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/c", "set", key + "=" + value);
		try
		{
			// The process is started but not waited on. Its exit status and output are never read,
			// and only a failure to start is logged. The variable lives in that shell alone; the
			// SYMCLI commands get theirs from the environment they run with.
			builder.start();
		}
		catch (IOException e)
		{
			LOGGER.error("setEnvVar failed", e);
		}
	}
}
