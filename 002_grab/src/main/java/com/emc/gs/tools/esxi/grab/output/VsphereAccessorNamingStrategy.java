package com.emc.gs.tools.esxi.grab.output;

/**
 * holds formatting information discussed in the AccessorNamingStrategy
 * class as specific to vsphere commands e.g. ESXCLI, CIM, etc
 *
 */
public class VsphereAccessorNamingStrategy extends AccessorNamingStrategy  {
	private String prefix;
	
	public VsphereAccessorNamingStrategy(String prefix) {
		this.prefix =  prefix;
	}
	@Override
	public String format(String keyName) {
		return  prefix  + "-" + keyName;
	}
	@Override
	public String format(String keyName, int counter) {
		return  prefix + "-" + counter + "-" + keyName;
	}
	
	@Override
	public String formatFileName() {
		return  "host/" + prefix + ".txt";
	}

}
