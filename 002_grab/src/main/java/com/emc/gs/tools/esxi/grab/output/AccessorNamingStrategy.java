package com.emc.gs.tools.esxi.grab.output;

/**
 * abstract parent class that could be extended by different log file naming strategies
 *
 */
public abstract class AccessorNamingStrategy {
	/**
	 * @param keyName
	 * @return formatted string
	 *    represents the formatting  used in the file written
	 *    to disk
	 */
	public abstract String format(String keyName);
	
	/**
	 * expands on {@link AccessorNamingStrategy#format(String)} and allows for a counter
	 * to be added to the formatting.
	 * @param keyName
	 * @param counter
	 * @return formatted string
	 * @see {@link AccessorNamingStrategy#format(String)}
	 */
	public abstract String format(String keyName, int counter);
	
	/**
	 * @return formatted file name
	 *  represents the formatting  used in the file name created that holds the data written
	 */
	public abstract String formatFileName();
}
