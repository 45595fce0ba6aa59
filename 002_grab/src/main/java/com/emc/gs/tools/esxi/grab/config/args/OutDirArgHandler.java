/*
 * Reads the -outDir value as a directory path and records it on the request, adding a message when
 * the path cannot be written or when no value follows the switch.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import java.io.File;

public class OutDirArgHandler extends ArgHandler {
	
	public static final String SWITCH = "-outDir";
	public static final String DIRECTORY_NAME_MISSING_ERROR = "-outDir must have a directory name specified";
	public static final String CANT_WRITE_ERROR = " is not valid or unwritable. Specify another directory name";
	
	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		if(containsSwitch(e,SWITCH)){
			
			String val = getArgValueForKey(e,SWITCH);
			
			if(null!=val){
				
				File file = new File(val);
				
				if(!(file.canWrite())){
					e.addMessage(val + CANT_WRITE_ERROR);
				}
				
				// The path is stored even when the write check failed, so the request carries both
				// the path and the error.
				e.setOutDir(val);
			}else{
				e.addMessage(DIRECTORY_NAME_MISSING_ERROR);
			}			
		}		
	}
}
