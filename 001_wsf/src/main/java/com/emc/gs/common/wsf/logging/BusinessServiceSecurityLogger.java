package com.emc.gs.common.wsf.logging;

import com.emc.gs.common.wsf.WorkFlowContext;

/**
 * Interface for logging security issues
 * 
 */
public interface BusinessServiceSecurityLogger {

	/**
	 * Receives the service name and the context being handled.
	 */
	void log(String serviceName, WorkFlowContext workflowContext);
}
