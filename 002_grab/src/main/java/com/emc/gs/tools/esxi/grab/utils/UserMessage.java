package com.emc.gs.tools.esxi.grab.utils;

import org.apache.log4j.Logger;

/**
 * Quiet mode silences only console output; a supplied logger still receives the message at info
 * level. The mode can be changed after construction.
 */
public class UserMessage
{
	private boolean quietMode;

	public UserMessage(boolean quietMode)
	{
		this.quietMode = quietMode;
	}

	public boolean isQuietMode()
	{
		return quietMode;
	}

	public void setQuietMode(boolean quietMode)
	{
		this.quietMode = quietMode;
	}

	/**
	 * Send the passed in message to System.out (if 'quietMode' is false). Also
	 * send the message to the passed in logger if not null.
	 * 
	 * @param message
	 *          message to display to the User
	 * @param logger
	 *          logger to display message to
	 * @param sysOutNewLine
	 *          if true, use println instead of print when writting to
	 *          System.out.
	 */
	public void infoMessage(String message, Logger logger, boolean sysOutNewLine)
	{
		if (!this.quietMode)
		{
			if (sysOutNewLine)
			{
				System.out.println(message);
			}
			else
			{
				System.out.print(message);
			}
		}

		if (logger != null)
		{
			logger.info(message);
		}
	}


	/**
	 * Invoke System.out.println(); if 'quietMode' is false.
	 */
	public void println()
	{
		if (!this.quietMode)
		{
			System.out.println();
		}
	}

}
