/*
 * When -passwordPrompt is given, asks for the password in a Swing input dialog and stores a
 * non-empty answer. Combining it with -password, or cancelling or leaving the dialog empty, adds a
 * message instead.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import javax.swing.JOptionPane;

public class PasswordPromptArgHandler extends ArgHandler {
	
	public static final String SWITCH = "-passwordPrompt";
	
	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		if(containsSwitch(e,SWITCH)){
			if(!(containsSwitch(e,PasswordArgHandler.SWITCH))){
				// showInputDialog returns null on cancel, which is handled the same as an empty
				// entry.
				String val = JOptionPane.showInputDialog("Input Password:");		
				if(null!=val&&!val.isEmpty()){
					e.setPassword(val);					
				}else{
					e.addMessage("A password must be specified");
				}
			}else{
				e.addMessage("Cannot specify " + SWITCH + " and " + PasswordArgHandler.SWITCH + " together");
			}			 
		}		
	}
}
