/*
 * Copies customer details from six switches into the request's customer profile. Each switch is
 * read with getArgValueForKey, and a field is set only when its switch has a following value that
 * is not itself a switch, so absent or valueless switches leave the profile unchanged and add no
 * message.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

import java.util.ArrayList;

public class CustomerProfileArgHandler extends ArgHandler {
	
	public static final String SWITCH_PARTY_NUM = "-party";
	public static final String SWITCH_CUSTOMER = "-customer";
	public static final String SWITCH_CUSTOMER_CONTACT = "-contact";
	public static final String SWITCH_PHONE = "-phone";
	public static final String SWITCH_EMAIL = "-email";
	public static final String SWITCH_SERVICE_REQUEST_NUM = "-case";
	
	
	/**
	 * Filled once when the class loads, and read by CmdLineArgsProcessor to extend its list of
	 * valid switches.
	 */
	public static final ArrayList<String> SWITCHS = new ArrayList<String>();
	
	static{
		 SWITCHS.add(SWITCH_PARTY_NUM);
		 SWITCHS.add(SWITCH_CUSTOMER);
		 SWITCHS.add(SWITCH_CUSTOMER_CONTACT);
		 SWITCHS.add(SWITCH_PHONE);
		 SWITCHS.add(SWITCH_EMAIL);
		 SWITCHS.add(SWITCH_SERVICE_REQUEST_NUM);
	}


	@Override
	protected void handleArgument(ExecutionRequest e) {
		
		// -party 12345 sets the party number to 12345, while -party -customer Acme leaves it unset
		// and still sets the customer to Acme.
		String partyNumber = getArgValueForKey(e,SWITCH_PARTY_NUM);
		
		if(null!=partyNumber){
			e.getCustomerProfile().setPartyNumber(partyNumber);
		}
		
		String customer = getArgValueForKey(e,SWITCH_CUSTOMER);
		
		if(null!=customer){
			e.getCustomerProfile().setCustomer(customer);
		}
		
		String contactName = getArgValueForKey(e,SWITCH_CUSTOMER_CONTACT);
		
		if(null!=contactName){
			e.getCustomerProfile().setContactName(contactName);
		}
		
		String contactPhone = getArgValueForKey(e,SWITCH_PHONE);
		
		if(null!=contactPhone){
			e.getCustomerProfile().setContactPhone(contactPhone);
		}
		
		String contactEmail = getArgValueForKey(e,SWITCH_EMAIL);
		
		if(null!=contactEmail){
			e.getCustomerProfile().setContactEmail(contactEmail);
		}
		
		String serviceRequestNumber = getArgValueForKey(e,SWITCH_SERVICE_REQUEST_NUM);
		
		if(null!=serviceRequestNumber){
			e.getCustomerProfile().setServiceRequestNumber(serviceRequestNumber);
		}			
	}
}
