/*
 * Turns on the SymAPI server option whenever -symApiServer is present and stores the value after
 * it; a missing value adds a message, but the flag stays on and null is stored.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

public class SymApiServerArgHandler extends ArgHandler {
	
	public static final String SWITCH = "-symApiServer";
	public static final String VALUE_MISSING_ERROR = "-symApiServer must have a value specified if present";
	
	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		if(containsSwitch(e,SWITCH)){
			e.setSymApiServerOn(true);
			String val = getArgValueForKey(e,SWITCH);
			if(null==val){
				e.addMessage(VALUE_MISSING_ERROR);
			}
			e.setSymApiServer(val);
		}
	}
}
