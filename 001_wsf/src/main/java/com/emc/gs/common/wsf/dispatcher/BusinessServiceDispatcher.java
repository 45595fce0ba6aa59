package com.emc.gs.common.wsf.dispatcher;

import com.emc.gs.common.wsf.BusinessService;
import com.emc.gs.common.wsf.BusinessServiceException;
import com.emc.gs.common.wsf.WorkFlowContext;
import com.emc.gs.common.wsf.logging.BusinessServiceExceptionLogger;
import com.emc.gs.common.wsf.logging.BusinessServiceSecurityLogger;

import java.util.List;

import org.springframework.security.AccessDecisionManager;

/**
 * Runs a business service by name with a context. Default roles apply to every service and are
 * handed to the access decision together with the service.
 */
public interface BusinessServiceDispatcher {

	/**
	 * Called by Spring.
	 */
	public void setBusinessServices(List<BusinessService> businessServices);

	/**
	 * Runs the named business service with the given workflow context.
	 * 
	 * @param serviceName
	 * @param wfc
	 * @throws BusinessServiceException
	 */
	public void executeService(String serviceName, WorkFlowContext wfc)
			throws BusinessServiceException;

	/**
	 * Called by spring.
	 */
	public void setAccessDecisionManager(AccessDecisionManager accessDecisionManager);
	
	/**
	 * Called by spring
	 */
	public void setSecurityLogger(
			BusinessServiceSecurityLogger securityLoggingService);

	/**
	 * Called by spring.
	 * 
	 * Sets the logger for exceptions thrown by business services.
	 */
	public void setExceptionLogger(
			BusinessServiceExceptionLogger exceptionLoggingService);

	/**
	 * Sets a default list of allowed roles granted access to all services
	 *
	 *  Called by Spring
	 */
	public void setAllowedRoles(List<String> allowedRoles);

	/**
	 * Sets a default list of disallowed roles denied access to all services
	 *
	 *  Called by Spring
	 */
	public void setDisallowedRoles(List<String> disallowedRoles);

}
