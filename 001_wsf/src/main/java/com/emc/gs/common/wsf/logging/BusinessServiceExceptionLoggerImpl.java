/*
 * Writes a failed workflow's exception at log4j FATAL level, with the string form of the workflow
 * context's properties in the message.
 */
package com.emc.gs.common.wsf.logging;

import com.emc.gs.common.wsf.WorkFlowContext;

import org.apache.log4j.Logger;

public class BusinessServiceExceptionLoggerImpl implements BusinessServiceExceptionLogger {

	private static final Logger LOGGER = Logger
			.getLogger(BusinessServiceExceptionLoggerImpl.class);
	
	/* (non-Javadoc)
	 * @see com.emc.gs.common.wsf.logging.BusinessServiceExceptionLogger#log(java.lang.Throwable, com.emc.gs.common.wsf.WorkFlowContext)
	 */
	@Override
	public void log(Throwable ex, WorkFlowContext wfc) {
		// Dereferences wfc, so a null context throws NullPointerException here.
		LOGGER.fatal("Error Occurred. Workflow values are: " + wfc.getProperties().toString(), ex);
	}

}
