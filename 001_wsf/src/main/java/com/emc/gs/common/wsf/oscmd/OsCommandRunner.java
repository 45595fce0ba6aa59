/*
 * Starts an external process from an argument array, with an optional working directory, extra
 * environment variables, and bytes written to its standard input. Its stdout and stderr go to two
 * StreamGobbler threads. The three shorter overloads fill in defaults: DEBUG-level logging
 * gobblers for both streams, no input, and an unchanged environment. The full method waits for the
 * process to exit, then loops until both gobblers report hasRun before destroying the process. A
 * nonzero exit status becomes an Exception naming the command; reacting to output is left to the
 * caller's gobblers.
 */
package com.emc.gs.common.wsf.oscmd;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class OsCommandRunner {

	private static final Logger LOGGER = Logger.getLogger(OsCommandRunner.class);
	
	public static void runCommand(File execDirectory, String... command) throws Exception {
		// A StreamGobblerLogger built with no arguments logs each line at DEBUG.
		runCommand(execDirectory, new StreamGobblerLogger(), new StreamGobblerLogger(), null, null, command);
	}
	
	public static void runCommand(File execDirectory, StreamGobbler outputGobbler, StreamGobbler errorGobbler, String... command) throws Exception {
		runCommand(execDirectory, outputGobbler, errorGobbler, null, null, command);
	}
	
	public static void runCommand(File execDirectory, StreamGobbler outputGobbler, StreamGobbler errorGobbler, byte[] userInput, String... command) throws Exception {
		runCommand(execDirectory, outputGobbler, errorGobbler, userInput, null, command);
	}
	
	public static void runCommand(File execDirectory, StreamGobbler outputGobbler, StreamGobbler errorGobbler, byte[] userInput, Map<String, String> environment, String... command) throws Exception {
		Date date=null;
		LOGGER.info("OsCommandRunner Runing " + Arrays.deepToString(command));
		if (LOGGER.isDebugEnabled()){
			date = new Date();
		}
		// Output of the command is consumed inside the outputGobbler
		ProcessBuilder processBuilder = new ProcessBuilder(command);
		// A null directory makes the child inherit the JVM's working directory.
		processBuilder.directory(execDirectory);
		if (null != environment){
			// Adds or overrides entries on top of the inherited environment, rather than replacing
			// it.
			processBuilder.environment().putAll(environment);
		}
		Process process = processBuilder.start();
		if (null != userInput){
			// Input is written and flushed before the gobblers start, and the stream is then
			// handed to the output gobbler.
			process.getOutputStream().write(userInput);
			process.getOutputStream().flush();
		}
		outputGobbler.setInputStream(process.getInputStream());
		outputGobbler.setOutputStream(process.getOutputStream());
		errorGobbler.setInputStream(process.getErrorStream());
		// Both readers start before waitFor, so the pipes are drained while the process runs and a
		// full pipe buffer cannot block it.
		errorGobbler.start();
		outputGobbler.start();
		int exitValue = process.waitFor();
		// wait for the errorGobbler and OutputGobbler to finish consuming.
		while (!(errorGobbler.hasRun && outputGobbler.hasRun)) {

		}
		process.destroy();
		process=null;
		if (LOGGER.isDebugEnabled()){
			// date is non-null here because it was set under the same DEBUG check.
			LOGGER.debug("Command " + Arrays.deepToString(command) + " ran in " + ((new Date()).getTime() - date.getTime()) + " miliseconds and exit value was " + exitValue);
		}
		if (exitValue != 0){
			// For example, exit status 2 from perl x.pl gives "[perl, x.pl] Failed with exit value
			// 2".
			throw new Exception(Arrays.deepToString(command) + " Failed with exit value " + exitValue);
		}
	}
}
