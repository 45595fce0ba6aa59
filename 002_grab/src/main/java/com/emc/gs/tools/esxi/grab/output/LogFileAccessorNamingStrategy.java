package com.emc.gs.tools.esxi.grab.output;

/**
 * formatting information specific to writing log and log_lines
 * to the cores
 *
 */
public class LogFileAccessorNamingStrategy extends AccessorNamingStrategy  {
	private String prefix;
	
	public LogFileAccessorNamingStrategy(String prefix) {
		this.prefix =  prefix;
	}
	@Override
	public String format(String keyName) {
		return  keyName;
	}
	@Override
	public String format(String keyName, int counter) {
		return  keyName + ".log-line" + counter; //$NON-NLS-1$
	}
	
	@Override
	public String formatFileName() {
		return  prefix + ".log";
	}
}
