/*
 * Builds the fixed chain of argument handlers together with the lower-case names of the switches
 * they accept. handleCommandLineArgs runs the chain over a request, and validateSwitches checks
 * its switches for repeats and unknown names. Handlers run in the order they are linked here,
 * which matters: the password prompt runs before the -password handler, and -host runs before
 * -vsphereUrl, whose default URL reads the host set earlier. Both public calls only set fields on
 * or add messages to the request.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import java.util.ArrayList;
import java.util.List;

public class CmdLineArgsProcessor {
	
	private ArgHandler chain;
	/**
	 * The ? help switch is listed but never matched, because validation only looks at tokens that
	 * start with a dash.
	 */
	private List<String> validSwitches = new ArrayList<String>();
	
	public CmdLineArgsProcessor(){
		chain = new DebugArgHandler();
		validSwitches.add(DebugArgHandler.SWITCH.toLowerCase());
		ArgHandler next = chain.setNext(new PasswordPromptArgHandler());
		validSwitches.add(PasswordPromptArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new AutoexecArgHandler());
		validSwitches.add(AutoexecArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new HelpScreenArgHandler());
		validSwitches.add(HelpScreenArgHandler.SWITCH1.toLowerCase());
		validSwitches.add(HelpScreenArgHandler.SWITCH2.toLowerCase());
		next = next.setNext(new VersionInfoArgHandler());
		validSwitches.add(VersionInfoArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new LegalArgHandler());
		validSwitches.add(LegalArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new HostArgHandler());
		validSwitches.add(HostArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new UserArgHandler());
		validSwitches.add(UserArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new PasswordArgHandler());		
		validSwitches.add(PasswordArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new VsphereUrlArgHandler());
		validSwitches.add(VsphereUrlArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new OutDirArgHandler());		
		validSwitches.add(OutDirArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new VmSupportArgHandler());		
		validSwitches.add(VmSupportArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new NoClariionArgHandler());
		validSwitches.add(NoClariionArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new ClariionSPArgHandler());
		validSwitches.add(ClariionSPArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new CustomerProfileArgHandler());
		// The customer profile switches are added as declared; they are already lower case, so
		// validation still matches them.
		validSwitches.addAll(CustomerProfileArgHandler.SWITCHS);
		next = next.setNext(new SymApiServerArgHandler());
		validSwitches.add(SymApiServerArgHandler.SWITCH.toLowerCase());
		next = next.setNext(new QuietArghandler());
                validSwitches.add(QuietArghandler.SWITCH.toLowerCase());
	}
	
	public void handleCommandLineArgs(ExecutionRequest e){
		chain.handle(e);
	}
	
	/**
	 * Every dash-prefixed token is checked case-insensitively, so a value that begins with a dash
	 * is checked like a switch. A repeat such as -Host after -host gets a once-only message, an
	 * unknown switch gets an invalid-switch message, and one token can get both.
	 */
	public void validateSwitches(ExecutionRequest e){
		List<String> allArgs = new ArrayList<String>();		
		
		for(String arg: e.getArgs()){
			if(arg.startsWith("-") ){
				if(allArgs.contains(arg.toLowerCase())){
					e.addMessage(arg + " cannot be specified more than once");
				}else{
					allArgs.add(arg.toLowerCase());
				}	
				if(!validSwitches.contains(arg.toLowerCase())){
					e.addMessage(arg + " Is not a valid switch.");	
				}
			}			
		}
	}
		
}
