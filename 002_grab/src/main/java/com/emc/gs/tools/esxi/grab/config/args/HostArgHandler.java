/*
 * Resolves the -host value to an IP address and keeps it on the request only if an HTTP connection
 * to that address opens. Otherwise, or when the switch or its value is missing, it adds a message.
 * What gets stored is the numeric address from InetAddress, even when a name was given.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class HostArgHandler extends ArgHandler {
	
	public static final String SWITCH = "-host";
	private static final String CONNECTION_HOST_FAILURE_MESSAGE = "Could not open connection to host via http. (http://<host>)";
	private static final String INVALID_HOST_SPECIFIED_MESSAGE = "Invalid host specified, please use a valid IP Address: ";
	private static final String HOST_NOT_SPECIFIED = "-host must be specified using a valid IP Address";

	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		String host = getArgValueForKey(e,SWITCH);
		
		if(null!=host){
			String ipAddress = null;
			try {
				// A name is looked up while an IP literal is taken as given; a failed lookup
				// leaves ipAddress null and leads to the invalid-host message.
				InetAddress address = InetAddress.getByName(host);
			    ipAddress = address.getHostAddress();
			} catch (UnknownHostException e1) {
				ipAddress = null;
			}		
		    if(null!=ipAddress){
				if(validHost(ipAddress)){
					e.setHost(ipAddress);
				}else{
					e.addMessage(CONNECTION_HOST_FAILURE_MESSAGE + host);
				}		    	
		    }else{
		    	e.addMessage(INVALID_HOST_SPECIFIED_MESSAGE + host);
		    }		
		}else{
			e.addMessage(HOST_NOT_SPECIFIED);
		}			
	}
	
	private boolean validHost(String host){
		boolean result = false;
		
		   URL url = null;
		try {
			url = new URL ("http://" + host);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();
			connection.disconnect();
			result = true;
		} catch (Exception e) {}
		   
		return result;
	}	

}
