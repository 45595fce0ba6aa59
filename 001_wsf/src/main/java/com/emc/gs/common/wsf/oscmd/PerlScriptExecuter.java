/*
 * Runs a Perl script through OsCommandRunner, building the command from the Perl binary, the
 * script's absolute path and optional arguments. The caller supplies the stdout gobbler; stderr
 * always goes to a StreamGobblerLogger at ERROR level. Any line written to stderr counts as
 * failure even when the exit status is 0: the command and directory are logged, then an Exception
 * is thrown. The no-argument constructor uses "perl" and no working directory.
 */
package com.emc.gs.common.wsf.oscmd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * simple Perl script executer. It checks the input but does not check the
 * output/err etc. The developer is expected to create the gobblers according
 * to their needs
 */
public class PerlScriptExecuter  {

	private static final String DEFAULT_PERL_OS_CMD = "perl"; // perl is assumed to be in the user path

	private static final Logger LOGGER = Logger.getLogger(PerlScriptExecuter.class);

	private String perlBinary;

	private File execDirectory;
	
	public PerlScriptExecuter() {
		// A null directory means the script runs in the JVM's working directory.
		this(null, DEFAULT_PERL_OS_CMD);
	}
	
	public PerlScriptExecuter(File execDirectory, String perlBinary) {
		this.execDirectory = execDirectory;
		this.perlBinary = perlBinary;
	}
	
	public File getExecDirectory() {
		return execDirectory;
	}

	public void setExecDirectory(File execDirectory) {
		this.execDirectory = execDirectory;
	}

	public String getPerlBinary() {
		return perlBinary;
	}

	public void setPerlBinary(String perlBinary) {
		Assert.notNull(perlBinary, "Perl binary can not be null");
		this.perlBinary = perlBinary;
	}

	public void runScript(File scriptToRun, List<String> arguments, StreamGobbler stdOutGobbler) throws Exception {
		Assert.notNull(scriptToRun, "Perl script to run can not be null");
		Assert.notNull(stdOutGobbler, "Perl script stream for STD Out (inputGobbler) can not be null");
		// Made absolute against the JVM's current directory, so the path still names the same file
		// when the child runs in execDirectory.
		String pathToScript = scriptToRun.getAbsolutePath();
		// A missing script fails here with IllegalArgumentException, before any process starts.
		if (!scriptToRun.exists()){
			throw new IllegalArgumentException(pathToScript + " does not exist");
		}
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Runing " + pathToScript + " with arguments [" + arguments + "]");
		}
		StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR); // Standard error output is logged at error level.
		ArrayList<String> command = new ArrayList<String>();
		command.add(perlBinary);
		command.add(pathToScript);
		// Null arguments run the script with none. For example, ["a","b"] gives [perl, /abs/x.pl,
		// a, b].
		if (arguments != null) {
			command.addAll(arguments);
		}
		// A nonzero exit throws from this call, so the stderr check below runs only after a zero
		// exit.
		OsCommandRunner.runCommand(execDirectory, stdOutGobbler, errorGobbler, command.toArray(new String[0]));
		
		// Read only after runCommand returns, by which point both gobblers have set hasRun.
		if (errorGobbler.hasBeenCalled()){
			String absolutePath = null;
			// With no directory set, the log message shows null.
			if (null != execDirectory){
				absolutePath = execDirectory.getAbsolutePath();
			}
			LOGGER.error("Finished Runing "  + pathToScript + " with command [" + command.toString() + "] from the working directory " + absolutePath + " has wrote to Standard Error Output, check debug logs for details");
			throw new Exception("Perl script " + pathToScript + " wrote to Standard Error Output, check debug logs for details");
		} else if (LOGGER.isDebugEnabled()){
			String absolutePath = null;
			if (null != execDirectory){
				absolutePath = execDirectory.getAbsolutePath();
			}
			LOGGER.debug("Finished Runing "  + pathToScript + " with command [" + command.toString() + "] from the working directory " + absolutePath);
		}
	}

}
