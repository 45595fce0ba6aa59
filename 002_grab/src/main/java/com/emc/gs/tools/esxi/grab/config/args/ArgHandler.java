/*
 * Base of a linked chain of command-line handlers, where each link reads the arguments of one
 * ExecutionRequest and records flags, values or messages on it. The static helpers give subclasses
 * case-insensitive switch lookup.
 */
package com.emc.gs.tools.esxi.grab.config.args;

import com.emc.gs.tools.esxi.grab.config.ExecutionRequest;

public abstract  class ArgHandler {
	
	private ArgHandler next;
	
	/**
	 * Returns the handler just linked so construction can continue from it.
	 */
	public ArgHandler setNext(ArgHandler handler){
		this.next = handler;
		
		return handler;
	}
	
	/**
	 * Every link runs for every request whatever earlier links recorded, so later handlers can
	 * read fields set by earlier ones.
	 */
	public void  handle(ExecutionRequest e){
		handleArgument(e);
		
		if(null!=next){
			next.handle(e);
		}
	}
	
	protected abstract void handleArgument(ExecutionRequest e);
	
	protected static String getArgValueForKey(ExecutionRequest e, String key){
		
		String result = null;
		
		if(containsSwitch(e,key)){
			
			String args[] =e.getArgs();
			
			for(int i=0;i<args.length;i++){
				String arg = args[i];
				if(arg.equalsIgnoreCase(key)){
					if(i+1 < args.length){
						result = args[i+1];
						if (isSwitch(result)){
							result = null;
						}
						break;
					}					
				}
			}
		}		
		return result;
	}
	
	
	protected static boolean containsSwitch(ExecutionRequest e,String switchToFind){
		
		for(String arg : e.getArgs()){
			if(arg.equalsIgnoreCase(switchToFind)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A token counts as a switch only if it starts with a dash; null never does.
	 */
	protected static boolean isSwitch(String val){
		
		if(null==val||!val.startsWith("-")){
			return false;
		}
		
		return true;
	}

}
