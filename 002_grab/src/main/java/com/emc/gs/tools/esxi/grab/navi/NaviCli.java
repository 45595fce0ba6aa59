package com.emc.gs.tools.esxi.grab.navi;

import com.emc.gs.common.wsf.oscmd.OsCommandRunner;
import com.emc.gs.common.wsf.oscmd.StreamGobbler;
import com.emc.gs.common.wsf.oscmd.StreamGobblerFileWriter;
import com.emc.gs.common.wsf.oscmd.StreamGobblerLogger;
import com.emc.gs.tools.esxi.grab.utils.CommandOutputFile;
import com.emc.gs.tools.esxi.grab.utils.IpAddressUtils;
import com.emc.gs.tools.esxi.grab.utils.LoginDetails;
import com.emc.gs.tools.esxi.grab.utils.UserMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class NaviCli {
	
	private static final Logger LOGGER = Logger.getLogger(NaviCli.class);
	
	/**
	 * List of Navi Executables
	 */
	protected enum NaviExecutables {
		NaviCli, 
		NaviSECCli;
		
		private static final String WIN_EXTENSION = ".exe";
		
		/**
		 * @return The Windows Executable for this Enum
		 */
		public String getWinExecutable() {
			return toString() + WIN_EXTENSION;
		}
		
		/**
		 * @return The Linux Executable for this Enum
		 */
		public String getLinuxExecutable() {
			return toString().toLowerCase();
		}
	}
	
	protected static final String HOST_COMMAND_PARAM = "-h";
	
	protected static final String OUPPUT_FILE_PATH_FOLDER = "clariion" + File.separator;
	
	/**
	 * Number of Ldaps/EMC Trace Logs to get from a storage processor.
	 */
	protected static final String NUM_LOGS = "500";
	
	/**
	 * List of commands which are common to NaviCLI and NaviSECCli commands. getsptime is run twice. (Once for Each SP)<br>
	 */
	protected static final String[][] SHARED_COMMANDS = {
			{ "getagent" },
			{"getsptime", "-spa"},
			{"getsptime", "-spb"},
			{"getlog", "-" + NUM_LOGS},
			{"getlog"},
			{"getall"},
			{"systemtype"},
			{"getdisk"},
			{"getlun"},
			{"getlun", "-ismetalun"},
			{"getlun", "-rg", "-type", "-default", "-owner", "-crus", "-capacity"},
			{"getcrus"},
			{"port", "-list", "-all"},
			{"storagegroup", "-list"},
			{"failovermode"},
			{"arraycommpath"},
			{"spportspeed", "-get"}
	};
	
	
	/**
	 * Command/Commands to get the running version of Navi.
	 */
	protected static final String[] VERSION_COMMAND = {"-help"};
	
	/**
	 * NaviCLi Specific Commands. lunmapinfo
	 */
	protected static final String[][] NAVI_CLI_COMMANDS = {
			{"lunmapinfo"}
	};
	
	/**
	 * NaviSECCli commands. Run metalun after commands shared with naviCli. (e.g. getsptime which is run per SP)<br>
	 */
	protected static final String[][] NAVI_SEC_CLI_COMMANDS = {
			{"metalun", "-list"}
	};
	
	
	protected File naviCliExe = null;
	protected File naviSecCliExe = null;
	protected CommandOutputFile commandOutputFile = null;
	public String version = null;
	protected boolean autoExecute = false;
	protected UserMessage userMessage;
	
	
	/**
	 * Retrieves the install path of Navi(Cli) from the OS or other mechanism.
	 * This can be used to try and get the path of Navi from the OS. If unable to get it from the OS this
	 * can also be passed as a value to NaviCli for it to be detected.
	 * @return The absolute path to directory containing the Navi Executables. NULL if not able to retrieve it.
	 */
	protected abstract String getInstallPathFromOs();

	/**
	 * Manually sets the installation directory. When passed in it checks to see if the executables are there and if
	 * so it updates the executables for this class to allow this class to run the executables.
	 * @param installPath
	 */
	public abstract void setNaviInstallDirPath(String installPath);
	
	
	/**
	 * Called to set the Version method. Requires that the executables be found.
	 */
	protected void initVersion() {
		NaviExecutables executable=null;
		if (isNaviCliFound()) {
			executable = NaviExecutables.NaviCli;
		} else if (isNaviSecCliFound()){
			executable = NaviExecutables.NaviSECCli;
		} else {
			// can't run executable were not found
			return;
		}
		NavisphereVersionGobbler stdOutGobbler = new NavisphereVersionGobbler();
		StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);
		
		try {
			String[] commandParams = new String[1 + VERSION_COMMAND.length];
			commandParams[0] = getExeAbsolutePath(executable);
			System.arraycopy(VERSION_COMMAND, 0, commandParams, 1, VERSION_COMMAND.length);
			
			OsCommandRunner.runCommand(new File("."), stdOutGobbler, errorGobbler, commandParams);
			
		} catch (Exception e) {
			if (version == null) {
				LOGGER.error("Navisphere Failed to get version",e);
			}
		}
	}
	
	/**
	 * Inits the Executables.
	 * @param installPath Path to install directory.
	 */
	protected abstract void initExecutables(String installPath);
	
	/**
	 * @return True if NaviCli is available/found to run.
	 */
	public boolean isNaviCliFound() {
		return naviCliExe!=null && naviCliExe.canExecute();
	}
	
	/**
	 * @return True if NaviSECCli is available/found to run.
	 */
	public boolean isNaviSecCliFound() {
		return naviSecCliExe!=null && naviSecCliExe.canExecute();
	}
	
	/**
	 * Run off list of IP addresses if NaviCLI available or login to each one if not.
	 * 
	 * @param clariionSpIps List of IP addresses for Clariion SP's
	 */
	public void executeCommands(List<String> clariionSpIps) {
		
		userMessage.println();
		userMessage.infoMessage("Running Clariion Navisphere commands", LOGGER, true);
		
		//Remove any invalid or Reserved addresses
		List<String> validClariionSpIps = new ArrayList<String>(clariionSpIps.size());
		for (String clariionSpIp : clariionSpIps) {
			if (IpAddressUtils.isValidIPv4(clariionSpIp) && !IpAddressUtils.isReserved(clariionSpIp)) {
				validClariionSpIps.add(clariionSpIp);
			}  else {
				// print only for INFO
				userMessage.infoMessage("Clariion IP address " + clariionSpIp + " not used as invalid or reserved", LOGGER, true);
			}
		}
		
		
		if (validClariionSpIps.isEmpty()) {
			userMessage.infoMessage("No Clariion IP addresses defined", LOGGER, true);
		} else {
		
			if (isNaviCliFound()) {
				
				for (String clariionSpIp : validClariionSpIps) {
					userMessage.println();
					userMessage.infoMessage("Running " + NaviExecutables.NaviCli +" against Clariion SP : " + clariionSpIp + " ", LOGGER, false);
					executeNaviCLICommands(clariionSpIp);
				}
				
			} else if (isNaviSecCliFound()) {
				
				if (autoExecute) {
					//Assume that a security file has been created using AddUserSecurity
					//option and so try and run NaviSECCli without logging in.
					LOGGER.info("Running under auto executable mode.");
					LOGGER.info("It will run " + NaviExecutables.NaviSECCli +
							" commands assuming that security file " +
							"(using -AddUserSecurity) has already been created.");
					for (String clariionSpIp : validClariionSpIps) {
						
						userMessage.println();
						userMessage.infoMessage("Running " + NaviExecutables.NaviSECCli +" against Clariion SP : " + clariionSpIp + " ", LOGGER, false);
						
						//Pass in null username/password/scope.
						executeNaviSecCLICommands(clariionSpIp, null, null, null);
					}
				} else {
					//when using navisphere secure cli we need to get user name and password and then call navi commands
					for (String clariionSpIp : validClariionSpIps) {
						userMessage.println();
						userMessage.infoMessage("Running " + NaviExecutables.NaviSECCli +" against Clariion SP : " + clariionSpIp + " ", LOGGER, false);
						
						// Prompt for Username/password
						LoginDetails loginDetails = LoginDetails.askUserForLoginDetails(
								"CLARiiON Storage Processor ", "for " + clariionSpIp, true);
						storeCertificates(naviSecCliExe.getAbsolutePath(), clariionSpIp, loginDetails);
						executeNaviSecCLICommands(clariionSpIp, loginDetails.getUsername(), loginDetails.getPassword(), loginDetails.getScope());
					}
				}
			} else {
				userMessage.infoMessage("NAVICLI & NAVISECCLI are not found....continuing", LOGGER, true);
			}
		}
		
		// make new lines
		userMessage.println();
	}
	
	/**
	 * Executes commands using NaviCli
	 * @param clariionSpIp
	 * @return False if connection fails
	 */
	public boolean executeNaviCLICommands(String clariionSpIp) {
		
		// Check Interface Responding.
		if (!isSpInterfaceResponding(clariionSpIp, NaviExecutables.NaviCli, null, null, null)) {
			return false;
		}
		
		if (isNaviCliFound()) {
			for (String[] command : SHARED_COMMANDS) {
				executeCommand(clariionSpIp, NaviExecutables.NaviCli, command, null, null, null);
			}
			
			for (String[] command : NAVI_CLI_COMMANDS) {
				executeCommand(clariionSpIp, NaviExecutables.NaviCli, command, null, null, null);
			}
			
			return true;
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Failed to find " + NaviExecutables.NaviCli +
						" for calls to " + clariionSpIp);
			}
			return false;
		}
	}
	
	/**
	 * Executes commands using NaviSECCli. 
	 * If username, password and scope are null then NAVISecCLI commands will be issued without authentication.
	 * 
	 * @param clariionSpIp
	 * @param username
	 * @param password
	 * @param scope
	 * @return False if connection fails
	 */
	public boolean executeNaviSecCLICommands(String clariionSpIp, String username, String password, String scope) {
		// Check Interface Responding
		if (!isSpInterfaceResponding(clariionSpIp, NaviExecutables.NaviSECCli, username, password, scope)) {
			return false;
		}
		
		if (isNaviSecCliFound()) {
			for (String[] command : SHARED_COMMANDS) {
				executeCommand(clariionSpIp, NaviExecutables.NaviSECCli, command, username, password, scope);
			}
			
			for (String[] command : NAVI_SEC_CLI_COMMANDS) {
				executeCommand(clariionSpIp, NaviExecutables.NaviSECCli, command, username, password, scope);
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Failed to find " + NaviExecutables.NaviSECCli +
						" for calls to " + clariionSpIp);
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Starts external process which runs NavisphereSECCli
	 * to store the NavisphereSECCli certificate for the Storage Processor
	 */
	private void storeCertificates(String navi, String clariionSpIp, LoginDetails creds) {
		Process process = null;
		try {
			LOGGER.debug("Starting NaviSECCli certificate store procedure for SP: " + clariionSpIp);
			List<String> command = new ArrayList<String>();
			command.add(navi);
			command.add(HOST_COMMAND_PARAM);
			command.add(clariionSpIp);
			command.add("-user");
			command.add(creds.getUsername());
			command.add("-password");
			command.add(creds.getPassword());
			command.add("-scope");
			command.add(creds.getScope());
			
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			processBuilder.redirectErrorStream(true);
			process = processBuilder.start();
			OutputStream stdIn = process.getOutputStream();
			InputStream stdOut = process.getInputStream();
			
			BufferedReader outReader = new BufferedReader(new InputStreamReader(stdOut));
			BufferedWriter inWriter = new BufferedWriter(new OutputStreamWriter(stdIn));
			
			String line = null;
			
			while ((line = outReader.readLine()) != null) {
				LOGGER.debug(line);
				if (line.contains("Please input your selection")) {
					inWriter.write( new char[]{ '2'});
					inWriter.flush();
					break;
				}
			}
			
			outReader.close();
			inWriter.close();
			stdOut.close();
			stdIn.close();
			process.waitFor();
			
			LOGGER.debug("NaviSECCli certificate stored succcessfully for SP: " + clariionSpIp);
		} catch (IOException | InterruptedException e) {
			LOGGER.error("Error storing NaviSECCli certificate: " + e.getMessage());
		} finally {
			// Also closes the process streams when reading them failed.
			if (process != null) {
				process.destroy();
			}
		}
	}
	
	/**
	 * Adds username/password/scope credentials to Security file.<br>
	 * Should be called after certificates stored, almost like the first command to be run.<br>
	 * If successful the commands can be executed using autoExecute.<br>
	 *  
	 * @param clariionSpIp
	 * @param username
	 * @param password
	 * @param scope
	 * @return True if successful, false otherwise.
	 */
	public boolean addUserSecurity(String clariionSpIp, String username, String password, String scope) {
		boolean added = true;
		StreamGobblerLogger stdOutGobbler = new StreamGobblerLogger(Level.DEBUG);
		StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);
		
		try {
			String[] command = {"-AddUserSecurity"};
			executeCommand(clariionSpIp, NaviExecutables.NaviSECCli, command, username, password, scope, stdOutGobbler, errorGobbler);
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Adding to User Security failed for IP:" + clariionSpIp, e);
			}
			added = false;
		}
		
		if (errorGobbler.hasBeenCalled()) {
			added = false;
		}
		
		return added;
	}
	
	public String getVersion() {
		return version;
	}

	protected boolean isSpInterfaceResponding(String clariionSpIp, NaviExecutables executable, String username, String password, String scope) {
		boolean responding = true;
		StreamGobblerLogger stdOutGobbler = new StreamGobblerLogger(Level.DEBUG);
		StreamGobblerLogger errorGobbler = new StreamGobblerLogger(Level.ERROR);
		
		try {
			executeCommand(clariionSpIp, executable, SHARED_COMMANDS[0], username, password, scope, stdOutGobbler, errorGobbler);
		} catch (Exception e) {
			logNotResponding(clariionSpIp, executable, e);
			responding = false;
		}
		
		if (errorGobbler.hasBeenCalled() || !stdOutGobbler.hasBeenCalled()) {
			logNotResponding(clariionSpIp, executable, null);
			responding = false;
		}
		
		return responding;
	}
	
	protected void logNotResponding(String clariionSpIp, NaviExecutables executable, Exception exception) {
		String logMessage = "";
		if (executable.equals(NaviExecutables.NaviSECCli) && autoExecute) {
			logMessage = "Security file not found or ";
		}
		logMessage += "SP Interface at " + clariionSpIp + " is not responding, skipping this SP";
		LOGGER.info(logMessage);
		if (exception!=null && LOGGER.isDebugEnabled()) {
			LOGGER.debug(logMessage, exception);
		}
	}
	
	/**
	 * Executes a single Navi command
	 * @param clariionSpIp
	 * @param executable
	 * @param command
	 * @param username
	 * @param password
	 * @param scope
	 */
	protected boolean executeCommand(String clariionSpIp, NaviExecutables executable,
			String[] command, String username, String password, String scope) {
		
	    userMessage.infoMessage(".", null, false);
		StreamGobblerFileWriter stdOutGobbler = null;
		
		try {
			try {
				File outputFile = getOutputFile(clariionSpIp, executable, command);
				if (outputFile == null) {
					LOGGER.error("Unable to Create file for " + getExecutableCommand(clariionSpIp, executable, command));
					return false;
				}
				stdOutGobbler = new StreamGobblerFileWriter(outputFile);
				StreamGobblerLogger errorGobbler =  new StreamGobblerLogger(Level.ERROR);
				
				executeCommand(clariionSpIp, executable, command, username, password, scope, stdOutGobbler, errorGobbler);
			} finally {
				if (stdOutGobbler != null) {
					stdOutGobbler.close();
				}
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("Error executing " + getExecutableCommand(clariionSpIp, executable, command), e);
			return false;
		}
	}
	
	/**
	 * Executes a single Navi Command without handling creating output files etc.
	 * 
	 * @param clariionSpIp
	 * @param executable
	 * @param command
	 * @param username
	 * @param password
	 * @param scope
	 * @param stdOutGobbler
	 * @param errorGobbler
	 * @throws Exception
	 */
	protected void executeCommand(String clariionSpIp, NaviExecutables executable,
			String[] command, String username, String password, String scope,
			StreamGobbler stdOutGobbler, StreamGobbler errorGobbler) throws Exception {
		
		//Build Commands to Run adding user/password/scope if provided.
		String[] commandParams;
		if (username != null && password != null && scope != null) {
			commandParams = new String[ 9 + command.length];
			commandParams[3] = "-user";
			commandParams[4] = username;
			commandParams[5] = "-password";
			commandParams[6] = password;
			commandParams[7] = "-scope";
			commandParams[8] = scope;			
		} else {
			commandParams = new String[3 + command.length];
		}
		
		commandParams[0] = getExeAbsolutePath(executable);
		commandParams[1] = HOST_COMMAND_PARAM;
		commandParams[2] = clariionSpIp;
		System.arraycopy(command, 0, commandParams, commandParams.length - command.length, command.length);
		
		OsCommandRunner.runCommand(new File("."), stdOutGobbler, errorGobbler, commandParams);
		
	}

	protected File getOutputFile(String clariionSpIp, NaviExecutables executable,
			String[] command) throws IOException {
        
		String subFolderPath = OUPPUT_FILE_PATH_FOLDER + clariionSpIp;
        
		return commandOutputFile.createFile(
        		subFolderPath,
        		CommandOutputFile.getOutputFileName(executable.toString(), command),
        		getExecutableCommand(clariionSpIp, executable, command)
        		);
		
	}
	
	/**
	 * @param clariionSpIp
	 * @param executable
	 * @param command
	 * @return The full command including the parameters that were run from the command prompt.
	 */
	protected String getExecutableCommand(String clariionSpIp, NaviExecutables executable,
			String[] command) {
		
		StringBuffer stringBuffer = new StringBuffer(executable.toString());
		stringBuffer.append(" ");
		stringBuffer.append(HOST_COMMAND_PARAM);
		stringBuffer.append(" ");
		stringBuffer.append(clariionSpIp);
		for(String commandParam : command) {
			stringBuffer.append(" ");
			stringBuffer.append(commandParam);
		}
		
		return stringBuffer.toString();
	}
	
	/**
	 * @param executable
	 * @return The Absolute path to exe.
	 */
	protected String getExeAbsolutePath(NaviExecutables executable) {
		if (executable == NaviExecutables.NaviCli) {
			return naviCliExe.getAbsolutePath();
		} else {
			//Assume NaviSecCli
			return naviSecCliExe.getAbsolutePath();
		}
	}
	
	/**
	 * Overrides processLine to retrieve the version from the output
	 */
	protected class NavisphereVersionGobbler extends StreamGobbler {
		
		private static final String VERSION_LINE_PREFIX = "@(#)Navisphere";
		private static final String VERSION_LINE_TEXT_BEFORE_NUM = "evision ";
		
		protected void processLine(String line) {
			if (version == null && line.startsWith(VERSION_LINE_PREFIX)) {
				String[] splitLine = line.split(VERSION_LINE_TEXT_BEFORE_NUM);
				if (splitLine.length > 1) {
					version = splitLine[1].substring(0,splitLine[1].indexOf(" "));
					if (!version.contains(".")) {
						version = null;
					}
				}
			}
			
		}
	}
}
