/*
 * Decides whether the connected ESXi host and the locally installed storage CLIs are versions this
 * tool supports, by testing version strings against fixed regular expressions with
 * Pattern.matches, which must match the whole string. The ESXi check reads name and version from
 * the vSphere connection held by ViHostConnectionManager and stores them in static fields, which
 * getEsxiName and getEsxiVersion return afterwards. The PowerPath, Navisphere and SYMCLI checks
 * each build a platform-specific wrapper and ask it for a version. They return false when no
 * version comes back or the platform is not handled.
 */
package com.emc.gs.tools.esxi.grab.utils;

import com.emc.gs.tools.esxi.grab.connection.ViHostConnectionManager;
import com.emc.gs.tools.esxi.grab.navi.NaviCli;
import com.emc.gs.tools.esxi.grab.navi.NaviCliLinux;
import com.emc.gs.tools.esxi.grab.navi.NaviCliWindows;
import com.emc.gs.tools.esxi.grab.pp.RemotePowerPath;
import com.emc.gs.tools.esxi.grab.se.SymCli;
import com.emc.gs.tools.esxi.grab.se.SymCliLinux;
import com.emc.gs.tools.esxi.grab.se.SymCliWindows;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SupportedVersionsValidator
{
	private static final Logger LOGGER = Logger.getLogger(SupportedVersionsValidator.class);
	/**
	 * Any string holding 5. followed by a digit from 4 to 9 passes, e.g. "5.7 (build 100)"; "6.0"
	 * fails.
	 */
	private static final String SUPPORTED_POWERPATH_VERSION = "^.*5\\.[4-9].*"; // "5.4","5.5","5.6","5.7","5.8","5.9"
	/**
	 * A 6.x form whose second part has at least two digits, the first from 2 to 9, passes, e.g.
	 * "6.28.0". So does a 7 or 8 followed by at least one dotted part, e.g. "7.33.1". "6.2" fails
	 * because its second part has only one digit.
	 */
	private static final String SUPPORTED_NAVI_VERSION = "^(6\\.[2-9][0-9]+(\\.[0-9]+)*)?([7-8](\\.[0-9]+)+)?$"; // 6.20.x and above and 7-8.X
	/**
	 * E.g. "6.7.0" passes and "3.5" fails.
	 */
	private static final String SUPPORTED_ESX_VERSION = "^[4-9]\\..*"; // 4.0 and above
	/**
	 * E.g. "VMware ESXi" passes and "VMware ESX" fails.
	 */
	private static final String SUPPORTED_ESX_NAME = ".*ESXi$"; // only ESXi; discards ESX
	private static final String SUPPORTED_SE_VERSION = "[6-7]\\..*"; // 6.X and 7.X
	/**
	 * Set by isEsxHostSuppored from the server's about info; null until a call has read it.
	 */
	private static String esxiName = null;
	private static String esxiVersion = null;

	public static String getEsxiName()
	{
		return esxiName;
	}

	public static String getEsxiVersion()
	{
		return esxiVersion;
	}

	public static boolean isEsxHostSuppored(String hostname)
	{
		LOGGER.debug("Checking ESXi version. host=" + hostname);
		ServiceInstance session = null;
		HostSystem host = null;
		AboutInfo aboutInfo = null;
		try
		{

			// Session and host come from the shared connection manager; hostname appears only in
			// log messages.
			session = ViHostConnectionManager.getInstance().getServiceInstance();
			host = ViHostConnectionManager.getInstance().getHostSystem();
			if (host == null)
			{
				LOGGER.fatal("host is null, cannot find any host for " + hostname + " in the vsphere api");
			}
			// Name and version are read from the service instance's about info.
			aboutInfo = session.getAboutInfo();
			esxiVersion = aboutInfo.getVersion();
			esxiName = aboutInfo.getName();

		} catch (Exception e)
		{
			// On failure the static fields keep what they held before, which is null on a first
			// call, and a null version then yields false below.
			LOGGER.error("Error Checking Supported ESX version", e);
			if (session == null)
			{
				LOGGER.debug("session is null");
			}

			if (aboutInfo == null)
			{
				LOGGER.debug("aboutInfo is null");
			}
		}

		LOGGER.debug("Checking ESXi version. Details from server; name=" + esxiName + " version=" + esxiVersion);

		return isEsxVersionSupported(esxiName, esxiVersion);
	}

	public static boolean isEsxVersionSupported(String name, String version)
	{
		// A missing version, as after a failed connection, counts as unsupported.
		if (version == null)
		{
			return false;
		}
		return Pattern.matches(SUPPORTED_ESX_VERSION, version) && Pattern.matches(SUPPORTED_ESX_NAME, name);
	}

	public static boolean isRPowerMtSuppored()
	{
		boolean retVal = false;
		// Only Windows is checked here; every other platform returns false.
		if (SystemProperties.getInstance().isWindows())
		{
			RemotePowerPath rPowerPath = new RemotePowerPath(null, true);
			String version = rPowerPath.getVersion();
			if (version != null)
			{
				retVal = Pattern.matches(SUPPORTED_POWERPATH_VERSION, version);
			} else
			{
				retVal = false;
			}
		}
		return retVal;
	}

	public static boolean isNaviSuppored()
	{
		NaviCli navi = null;
		if (SystemProperties.getInstance().isWindows())
		{
			navi = new NaviCliWindows(null, true, true);
		} else if (SystemProperties.getInstance().isLinux())
		{
			navi = new NaviCliLinux(null, true, true);
		}

		// No navi(sec)cli is looked for on other operating systems, so they count as unsupported.
		String version = navi == null ? null : navi.getVersion();

		if (version != null)
		{
			return Pattern.matches(SUPPORTED_NAVI_VERSION, version);
		} else
		{
			return false;
		}
	}

	public static boolean isSeSupported()
	{
		SymCli symCli = null;
		if (SystemProperties.getInstance().isWindows())
		{
			symCli = new SymCliWindows(null, null, true, true);
		} else if (SystemProperties.getInstance().isLinux())
		{
			symCli = new SymCliLinux(null, null, true, true);
		}

		// No SYMCLI is looked for on other operating systems, so they count as unsupported.
		String version = symCli == null ? null : symCli.getVersion();

		if (version != null)
		{
			// E.g. "7.3.0" matches; "8.0" does not.
			return Pattern.matches(SUPPORTED_SE_VERSION, version);
		} else
		{
			return false;
		}
	}
}
