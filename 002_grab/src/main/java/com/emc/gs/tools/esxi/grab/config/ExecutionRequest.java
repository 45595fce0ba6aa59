/*
 * Holds everything one run was asked to do: the raw arguments, a CustomerProfile loaded at
 * construction, connection settings, output directory, switches and a list of storage processor
 * addresses. The constructor hands itself to CmdLineArgsProcessor, which fills these fields
 * through the setters and checks the switches. A final combination check follows. Problems are
 * collected as messages, and isValid decides from them whether the run may go ahead.
 */
package com.emc.gs.tools.esxi.grab.config;

import com.emc.gs.tools.esxi.grab.config.args.CmdLineArgsProcessor;

import java.util.ArrayList;
import java.util.List;

public class ExecutionRequest {
	private final String[] args;
	private final CustomerProfile customerProfile;

	private String outDir;
	private String wsUser;
	private String wsPassword;
	private String vSphereUrl;
	private String host;
	private String resolvedHostName;
	private List<String> clariionSpList = new ArrayList<String>();
	private List<String> messages = new ArrayList<String>();

	private boolean autoexecSwitch;
	private boolean legalSwitch;
	private boolean helpSwitch;
	private boolean versionSwitch;
	private boolean vmSupportSwitch;
	private boolean quietSwitch;
	private boolean noClariionSwitch;
	private boolean debugSwitch;
	private String symApiServer;
	private boolean symApiServerOn;

	public ExecutionRequest(String[] args) {
		// Built first, so customer.profile is read or created before any argument is processed.
		customerProfile = new CustomerProfile();
		// args is assigned before initWithArguments because that call passes this partly built
		// object to the argument processor.
		this.args = args;
		initWithArguments();
	}


	/**
	 * Masks the argument that follows "-password" (matched ignoring case) by replacing each
	 * character with '*', so "-password secret" shows as "-password ******".
	 */
	@Override
	public String toString() {
		StringBuffer strBuffer = new StringBuffer("Command line options:");
		boolean hideNext = false;
		for (String arg : args) {
			strBuffer.append(" ");
			if (hideNext) {
				hideNext = false;
				strBuffer.append(arg.replaceAll(".", "\\*"));
			} else {
				strBuffer.append(arg);
			}
			if (arg != null && arg.equalsIgnoreCase("-password")) {
				hideNext = true;
			}
		}
		return strBuffer.toString();
	}

	/**
	 * Parsing comes first, then switch validation, then combination checks; each step can add to
	 * messages.
	 */
	private void initWithArguments() {
		CmdLineArgsProcessor argsProcessor = new CmdLineArgsProcessor();
		argsProcessor.handleCommandLineArgs(this);
		argsProcessor.validateSwitches(this);
		validateSwitchCombinations();
	}

	/**
	 * A help or version request counts as valid even when messages were recorded.
	 */
	public boolean isValid() {
		if (isHelpSwitch() || isVersionSwitch()) {
			return true;
		}
		return getMessages().isEmpty();
	}

	/**
	 * Records a message when -autoexec is given without -legal, which makes isValid return false.
	 */
	private void validateSwitchCombinations() {
		if (isAutoexecSwitch() && !isLegalSwitch()) {
			addMessage("-legal is mandatory when -autoexec specified");
		}

	}

	public String getWsUser() {
		return wsUser;
	}

	public void setWsUser(String user) {
		this.wsUser = user;
	}

	public String getWsPassword() {
		return wsPassword;
	}

	/**
	 * Stores into wsPassword, which getWsPassword returns.
	 */
	public void setPassword(String password) {
		this.wsPassword = password;
	}

	public String getVSphereUrl() {
		return vSphereUrl;
	}

	public void setVSphereUrl(String vSphereUrl) {
		this.vSphereUrl = vSphereUrl;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String[] getArgs() {
		return args;
	}

	public void setHelpSwitch(boolean helpSwitch) {
		this.helpSwitch = helpSwitch;
	}

	public boolean isHelpSwitch() {
		return helpSwitch;
	}

	public void setVersionSwitch(boolean versionSwitch) {
		this.versionSwitch = versionSwitch;
	}

	public boolean isVersionSwitch() {
		return versionSwitch;
	}

	public void setClariionSpList(List<String> spList) {
		this.clariionSpList = spList;
	}

	public List<String> getClariionSpList() {
		return clariionSpList;
	}

	/**
	 * Ignores a processor already in the list, so repeated arguments add it once.
	 */
	public void addClariionSp(String sp) {
		if (!clariionSpList.contains(sp)) {
			clariionSpList.add(sp);
		}
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	public List<String> getMessages() {
		return messages;
	}

	/**
	 * Identical messages are recorded once, so repeated checks do not duplicate output.
	 */
	public void addMessage(String message) {
		if (!messages.contains(message)) {
			messages.add(message);
		}
	}

	public void setVmSupportSwitch(boolean vmSupportSwitch) {
		this.vmSupportSwitch = vmSupportSwitch;
	}

	public boolean isVmSupportSwitch() {
		return vmSupportSwitch;
	}

	public void setQuietSwitch(boolean quietSwitch) {
		this.quietSwitch = quietSwitch;
	}

	public boolean isQuietSwitch() {
		return quietSwitch;
	}

	public CustomerProfile getCustomerProfile() {
		return customerProfile;
	}

	public String getOutDir() {
		return outDir;
	}

	public void setOutDir(String outDir) {
		this.outDir = outDir;
	}

	public void setNoClariionSwitch(boolean noClariionSwitch) {
		this.noClariionSwitch = noClariionSwitch;
	}

	public boolean isNoClariionSwitch() {
		return noClariionSwitch;
	}

	public void setAutoexecSwitch(boolean autoexecSwitch) {
		this.autoexecSwitch = autoexecSwitch;
	}

	public boolean isAutoexecSwitch() {
		return autoexecSwitch;
	}

	public void setLegalSwitch(boolean legalSwitch) {
		this.legalSwitch = legalSwitch;
	}

	public boolean isLegalSwitch() {
		return legalSwitch;
	}

	public void setResolvedHostName(String resolvedHostName) {
		this.resolvedHostName = resolvedHostName;
	}

	public String getResolvedHostName() {
		return resolvedHostName;
	}

	public void setDebugSwitch(boolean debugSwitch) {
		this.debugSwitch = debugSwitch;
	}

	public boolean isDebugSwitch() {
		return debugSwitch;
	}

	public boolean isSymApiServerOn() {
		return symApiServerOn;
	}

	public void setSymApiServerOn(boolean symApiServerOn) {
		this.symApiServerOn = symApiServerOn;
	}

	public void setSymApiServer(String symApiServer) {
		this.symApiServer = symApiServer;
	}

	public String getSymApiServer() {
		return symApiServer;
	}
}
