/*
 * A StreamGobbler that appends each line, plus the platform line separator, to a file through a
 * buffered writer. The constructor creates the file if it is missing and rejects directories or
 * files it cannot write. The file is opened in append mode, so earlier content is kept. run never
 * closes the writer, so the caller must call close() after the thread finishes, or buffered lines
 * may never reach the file.
 */
package com.emc.gs.common.wsf.oscmd;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Stream gobbler that appends every line of the stream to a file.
 */
public class StreamGobblerFileWriter extends StreamGobbler{

	private static final Logger LOGGER = Logger.getLogger(StreamGobblerFileWriter.class);

	private File fileToWriteStreamTo;

	private final BufferedWriter bufferedWriter;

	private final FileWriter fileWriter; // Wrapped by the bufferedWriter
	
	public StreamGobblerFileWriter (File fileToWriteStreamTo) throws IOException {
		this(null, fileToWriteStreamTo);
	}
	
	public StreamGobblerFileWriter(InputStream inputStream, File fileToWriteStreamTo) throws IOException {
		super(inputStream);
		this.fileToWriteStreamTo = fileToWriteStreamTo;
		if (!this.fileToWriteStreamTo.exists()) {
			this.fileToWriteStreamTo.createNewFile();
		}
		// A directory, or a file the process may not write, fails with IllegalArgumentException
		// before any writer is opened.
		if (this.fileToWriteStreamTo.isDirectory() || !this.fileToWriteStreamTo.canWrite()) {
			throw new IllegalArgumentException("Unable to write to file " + this.fileToWriteStreamTo.getAbsolutePath());
		}
		// true opens the file in append mode.
		fileWriter = new FileWriter(this.fileToWriteStreamTo, true);
		bufferedWriter = new BufferedWriter(fileWriter);
	}

	public void close() throws IOException {
		if (null != this.bufferedWriter){
			// Closing the BufferedWriter flushes it and closes the wrapped FileWriter, so the
			// second close has no further effect.
			bufferedWriter.close();
		}
		if (null != this.fileWriter){
			fileWriter.close();
		}
	}

	@Override
	protected void processLine(String line) {
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Writing to " + fileToWriteStreamTo.getAbsolutePath() + " " + line);
		}
		try {
			bufferedWriter.write(line);
			bufferedWriter.newLine();
		} catch (IOException e) {
			// Rethrown unchecked; the base run catches it, prints it and stops reading.
			throw new RuntimeException("Can not write to file.", e);
		}
	}
}
