/*
 * Reads the comma-separated list after -clariionIP and adds each valid IPv4 address to the request
 * as a storage processor, adding a message at the first invalid one.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;
import com.emc.gs.tools.esxi.grab.utils.IpAddressUtils;

public class ClariionSPArgHandler extends ArgHandler {
	
	private static final String INVALID_CLARIION_IP_MESSAGE = "An invalid Clariion Storage Processor IP was specified";
	public static final String SWITCH = "-clariionIP";	
	

	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		if(containsSwitch(e,SWITCH)){
			addClariionSPs(e);
		}		
	}
	
	private void addClariionSPs(ExecutionRequest req){
		
		String[] args = req.getArgs();
		
		for(int i = 0; i < args.length;i++){
			String arg = args[i];
			if(arg.equalsIgnoreCase(SWITCH)){
				try{
					String[] ips = args[i+1].split(",");
					
					for(String ip: ips){
						if(IpAddressUtils.isValidIPv4(ip)){
							req.addClariionSp(ip);
						}else{
							req.addMessage(INVALID_CLARIION_IP_MESSAGE);
							// Addresses before the first invalid one stay added, the rest are
							// skipped, and only one message is recorded.
							return;
						}									
					}
				}catch(Exception e){
					req.addMessage(INVALID_CLARIION_IP_MESSAGE);
				}
				// Only the first occurrence of the switch is processed.
				break;
			}
		}
	}
}
