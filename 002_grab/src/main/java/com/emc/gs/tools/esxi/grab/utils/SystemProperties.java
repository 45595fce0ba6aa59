/*
 * Detects the operating system once from the os.name property and derives the file path separator
 * from it. Both are kept in a shared instance that is created on the first getInstance call.
 */
package com.emc.gs.tools.esxi.grab.utils;

public class SystemProperties 
{	
	public enum Platform
	{ WINDOWS, LINUX, UNIX, MAC };
	
	private static SystemProperties me = null;
	
	private Platform activeOS;
	private String pathSep = null;
	
	/**
	 * getSystem must run first because setPathSep reads the platform it detects.
	 */
	private SystemProperties()
	{
		getSystem();
		setPathSep();
	}
	
	public static SystemProperties getInstance()
	{
		if (me == null)
		{
			me = new SystemProperties();
		}
		
		return me;
	}

	private void getSystem()
	{
		// Matching is by lower-case substring, e.g. "Windows 10" contains "win", and "nix" also
		// maps to LINUX. A name matching none of them leaves activeOS null, so every isX check
		// returns false and getPathSep returns null.
		String platform = (System.getProperty("os.name")).toLowerCase();

		if ( platform.indexOf("win") >= 0 )
		{
			this.activeOS = Platform.WINDOWS;
		}
		else if ( platform.indexOf("nux") >= 0)
		{
			this.activeOS = Platform.LINUX;
		}
		else if ( platform.indexOf("nix") >= 0)
		{
			this.activeOS = Platform.LINUX;
		}
		else if ( platform.indexOf("mac") >= 0)
		{
			this.activeOS = Platform.MAC;
		}
	}
	
	public Platform getPlatform()
	{
		return this.activeOS;
	}
	
	public boolean isWindows()
	{
		return this.activeOS == Platform.WINDOWS;
	}

	public boolean isLinux()
	{
		return this.activeOS == Platform.LINUX;
	}

	public boolean isUnix()
	{
		return this.activeOS == Platform.UNIX;
	}
	
    public boolean isMac()
    {
    	return this.activeOS == Platform.MAC;
    }
	
	private void setPathSep()
	{
		if (this.activeOS == Platform.WINDOWS)
		{
			this.pathSep = "\\"; //This is actually "\" but the Escaped Character is required
		}
		else if (this.activeOS == Platform.LINUX)
		{
			this.pathSep = "/";
		}
		else if (this.activeOS == Platform.UNIX)
		{
			this.pathSep = "/";
		}
		else if (this.activeOS == Platform.MAC)
		{
			this.pathSep = "/";
		}
	}
	
	public String getPathSep()
	{
		return pathSep;
	}
	
}
