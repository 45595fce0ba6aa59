/*
 * Ends the program with a fixed process exit status for each outcome: 0 for success and 1 to 5 for
 * the named failures. Each method prints a blank line and a message to standard output only when
 * showMessage is true. It then calls System.exit, so none of these methods returns to its caller.
 */
package com.emc.gs.tools.esxi.grab.utils;

public class SystemExit
{
	/**
	 * These are the exit statuses seen by whatever launched the tool, so changing a value changes
	 * what those callers must check for.
	 */
	public static final int RETURN_CODE_SUCCESS = 0;
	public static final int RETURN_CODE_COMPLETE_FAIL = 1;
	public static final int RETURN_CODE_CANT_CREATE_GRAB_FLDR = 2;
	public static final int RETURN_CODE_ALREADY_RUNNING = 3;
	public static final int RETURN_CODE_NOT_ENOUGH_SPACE = 4;
	public static final int RETURN_CODE_ZIP_FAILURE = 5;

	/**
	 * The constructor is private, so the class is used only through its static constants and
	 * methods.
	 */
	private SystemExit()
	{
	}

	public static void normalExit(boolean showMessage)
	{
		if (showMessage == true)
		{
			System.out.println();
			System.out.println("Application completed noramlly.");
		}
		System.exit(RETURN_CODE_SUCCESS);
	}

	public static void completeFail(boolean showMessage)
	{
		if (showMessage == true)
		{
			System.out.println();
			System.out.println("Complete Fail. Unable to run grab.");
		}
		System.exit(RETURN_CODE_COMPLETE_FAIL);
	}

	public static void tempDirectoryError(boolean showMessage)
	{
		if (showMessage == true)
		{
			System.out.println();
			System.out.println("Unable to create temporary working directory.");
		}
		System.exit(RETURN_CODE_CANT_CREATE_GRAB_FLDR);
	}

	public static void alreadyRunningError(boolean showMessage)
	{
		if (showMessage == true)
		{
			System.out.println();
			System.out.println("Grab Data Collection already running. Only a single instance is supported at any time.");
		}
		System.exit(RETURN_CODE_ALREADY_RUNNING);

	}

	public static void diskSpaceError(boolean showMessage)
	{
		if (showMessage == true)
		{
			System.out.println();
			System.out.println("Less than required disk space detected on File system.");
		}
		System.exit(RETURN_CODE_NOT_ENOUGH_SPACE);
	}

	public static void zipError(boolean showMessage)
	{
		if (showMessage == true)
		{
			System.out.println();
			System.out.println("Failed to create output ZIP file.");
		}
		System.exit(RETURN_CODE_ZIP_FAILURE);
	}
}
