package com.emc.gs.common.wsf.oscmd;

import java.io.InputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stream gobbler that logs every line of the stream at the configured level.
 */
public class StreamGobblerLogger extends StreamGobbler{

	private static final Logger LOGGER = Logger.getLogger(StreamGobblerLogger.class);

	private final Level logLevel;
	
	// Set once a line has been processed, lets the caller react to output on the stream
	private boolean hasBeenCalled;

	public StreamGobblerLogger (){
		// Lines are logged at debug level by default.
		this.logLevel = Level.DEBUG;
	}
	
	public StreamGobblerLogger (Level logLevel){
		// A null level falls back to debug.
		if (null != logLevel){
			this.logLevel = logLevel;
		} else {
			this.logLevel = Level.DEBUG;
		}
	}
	
	public StreamGobblerLogger(InputStream inputStream, Level logLevel) {
		super(inputStream);
		if (null != logLevel){
			this.logLevel = logLevel;
		} else {
			this.logLevel = Level.DEBUG;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.emc.gs.common.wsf.oscmd.StreamGobbler#processLine(java.lang.String)
	 */
	@Override
	protected void processLine(String line) {
		// Set before logging, so any line counts, even an empty one or one whose level is
		// disabled.
		hasBeenCalled = true;
		LOGGER.log(logLevel, line);
	}
	
	/**
	 * This method is not synchronized. It needs to be called when you have determined the process
	 * has exited.
	 * 
	 * @return whether any line has been processed
	 */
	public boolean hasBeenCalled() {
		return hasBeenCalled;
	}
}
