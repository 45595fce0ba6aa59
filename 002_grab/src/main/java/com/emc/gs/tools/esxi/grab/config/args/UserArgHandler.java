/*
 * Stores the value after -user as the request's user, and adds a message when the switch or its
 * value is missing.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

public class UserArgHandler extends ArgHandler {
	
	public static final String SWITCH = "-user";
	
	private static final String USER_MUST_SPECIFIED = "-user must be specified";

	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		String val = getArgValueForKey(e,SWITCH);
		
		if(null!=val){
			e.setWsUser(val);
		}else{
			e.addMessage(USER_MUST_SPECIFIED);
		}			
	}
}
