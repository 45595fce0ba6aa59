/*
 * Sets the execution request's debug switch when containsSwitch finds -debug in it, and otherwise
 * leaves it unchanged.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

public class DebugArgHandler extends ArgHandler {
	
	public static final String SWITCH = "-debug";
	
	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		if(containsSwitch(e,SWITCH)){
			e.setDebugSwitch(true);
		}		
	}
}
