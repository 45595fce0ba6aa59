/*
 * Takes the value after -password as the request's password; with no usable value it adds a
 * message only when getWsPassword still returns null.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

public class PasswordArgHandler extends ArgHandler {
	
	public static final String SWITCH = "-password";
	private static final String PASSWORD_NOT_SPECIFIED = "-password must be specified";
	
	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		String val = getArgValueForKey(e,SWITCH);
		
		if(null!=val){
			e.setPassword(val);
		}else if(e.getWsPassword()==null){		
			e.addMessage(PASSWORD_NOT_SPECIFIED);
		}			
	}

}
