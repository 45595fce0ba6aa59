/*
 * Sets the vSphere URL on the request: the -vsphereUrl value if a connection to it opens,
 * otherwise a message. Without the switch it uses a default built from the request's host.
 * HostArgHandler runs earlier in the chain, so the default uses whatever host that link stored.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import java.net.URL;
import java.net.URLConnection;

public class VsphereUrlArgHandler extends ArgHandler {
	
	public static final String SWITCH = "-vsphereUrl";

	private static final String INVALID_URL_SPECIFIED_MESSAGE = "Invalid vSphere url specified ";
	private static final String EMPTY_URL_SPECIFIED_MESSAGE = "Invalid Empty vSphere url specified";

	@Override
	protected void handleArgument(ExecutionRequest e) {

		if(containsSwitch(e,SWITCH)){
			
			String url = getArgValueForKey(e,SWITCH);
			
			if(null!=url){
				
				if(validUrl(url)){
					e.setVSphereUrl(url);
				}else{
					e.addMessage(INVALID_URL_SPECIFIED_MESSAGE + url);
				}
				
			}else{
				e.addMessage(EMPTY_URL_SPECIFIED_MESSAGE);
			}			
		}else{
			e.setVSphereUrl(buildDefaultURL(e));
		}		
	}
	
	private boolean validUrl(String  url){
		boolean result = false;
		
        //Connectivity is checked over http rather than https
		URL connectionUrl = null;
		try {
			connectionUrl = new URL (url.replace("https", "http"));			
			URLConnection connection = connectionUrl.openConnection();
			connection.connect();
			result = true;
		} catch (Exception e) {}
		
		return result;
		
	}
	
	private String buildDefaultURL(ExecutionRequest e){
		
		String host = e.getHost();
		
		return "https://" + host + "/sdk";
	}	   

}
