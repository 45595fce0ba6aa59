/*
 * Thread base class that reads one process stream line by line and passes each line to
 * processLine, which subclasses override. The base processLine throws
 * UnsupportedOperationException. The input stream must be set before start(). The run method
 * closes its readers and sets hasRun in finally, even after a failure, so a caller polling hasRun
 * always sees completion. Read errors are printed to standard error and not rethrown.
 */
package com.emc.gs.common.wsf.oscmd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.log4j.Logger;

public abstract class StreamGobbler extends Thread {

	private static final Logger LOGGER = Logger.getLogger(StreamGobbler.class);
	
	private InputStream inputStream;

	/**
	 * Only stored and returned here; OsCommandRunner sets it to the process's standard input.
	 */
	private OutputStream outputStream;
	
	// Set to true once the gobbler has finished reading the stream
	public volatile boolean hasRun; 

	public StreamGobbler() {
	}

	public StreamGobbler(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public void setInputStream(InputStream stream) {
		this.inputStream = stream;
	}

	public void setOutputStream(OutputStream stream) {
		this.outputStream = stream;
	}
	
	public OutputStream getOutputStream() {
		return this.outputStream;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() { // Read the stream of the process.
			BufferedReader bufferedReader = null;
			InputStreamReader inputStreamReader = null;
			try {
				// No charset is given, so the platform default decodes the bytes.
				inputStreamReader = new InputStreamReader(
					inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				readStream(bufferedReader);
			} catch (Throwable ioe) {
				// Also catches a RuntimeException from processLine, which ends reading early.
				ioe.printStackTrace();
			} finally {
				closeReader(bufferedReader);
				closeReader(inputStreamReader);
				// Set last, after the readers are closed, so waiters proceed only once the stream
				// is released.
				hasRun = true;
			}

	}
	
	protected void readStream(BufferedReader bufferedReader) throws IOException {
		String line = null;
		// readLine returns null at end of stream, which happens when the process closes that
		// stream.
		while ((line = bufferedReader.readLine()) != null){
			processLine(line);
		}
	}

	protected void processLine(String line) {
		throw new UnsupportedOperationException("Not Implemented");
	}
	
	private void closeReader(Reader reader) {
		if (null != reader) {
			try {
				reader.close();
			} catch (IOException e) {
				// The failure is logged rather than rethrown, so the second close and hasRun still
				// run.
				LOGGER.error("closing stream reader", e);
			}
		}
	}
}
