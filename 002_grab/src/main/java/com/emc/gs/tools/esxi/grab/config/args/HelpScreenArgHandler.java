/*
 * Turns on help when -h or ? appears, matched without case, or when there are no arguments at all,
 * so a run with nothing given shows help.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

public class HelpScreenArgHandler extends ArgHandler {
	
	public static final String SWITCH1 = "-h";
	public static final String SWITCH2 = "?";

	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		if(containsSwitch(e,SWITCH1)||containsSwitch(e,SWITCH2)||e.getArgs().length==0){
			e.setHelpSwitch(true);
		}		
	}
}
