package com.emc.gs.common.wsf.dispatcher;

import com.emc.gs.common.wsf.BusinessService;
import com.emc.gs.common.wsf.BusinessServiceException;
import com.emc.gs.common.wsf.InitializeException;
import com.emc.gs.common.wsf.WorkFlowContext;
import com.emc.gs.common.wsf.logging.BusinessServiceExceptionLogger;
import com.emc.gs.common.wsf.logging.BusinessServiceSecurityLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.AccessDecisionManager;
import org.springframework.security.AccessDeniedException;
import org.springframework.security.Authentication;
import org.springframework.security.ConfigAttribute;
import org.springframework.security.ConfigAttributeDefinition;
import org.springframework.util.Assert;

/**
 * Services are looked up by name. The access check runs only if an AccessDecisionManager is set,
 * but afterPropertiesSet requires both loggers.
 */
public class BusinessServiceExecutionManager implements
		BusinessServiceDispatcher, InitializingBean {

	private static final Logger LOGGER = Logger.getLogger(BusinessServiceExecutionManager.class);

	/**
	 * Keyed by each service's getName(); filled only by setBusinessServices.
	 */
	private final Map<String, BusinessService> businessServices = new HashMap<String, BusinessService>();

	private AccessDecisionManager accessDecisionManager;

	private BusinessServiceSecurityLogger securityLogger;

	private BusinessServiceExceptionLogger exceptionLogger;

	/**
	 * Held as ConfigAttributes so checkAccess can pass them straight into a
	 * ConfigAttributeDefinition; the setters append, so repeated calls accumulate.
	 */
	private List<DispatcherDefaultAllowedRole> allowedRoles = new ArrayList<DispatcherDefaultAllowedRole> ();
	
	private List<DispatcherDefaultDisallowedRole> disallowedRoles = new ArrayList<DispatcherDefaultDisallowedRole> ();

	/**
	 * Called by spring
	 */
	public void setBusinessServices(List<BusinessService> services) {
		// Adds to any services already registered. A duplicate name, whether in this list or from
		// an earlier call, throws and leaves the services before it registered.
		for (BusinessService businessService : services) {
			String name = businessService.getName();
			if (businessServices.containsKey(name)) {
				throw new IllegalArgumentException(
						"Duplicate Business Service Name: " + name);
			} else {
				businessServices.put(name, businessService);
			}
		}
	}

	/**
	 * Runs the named business service. If an accessDecisionManager is
	 * specified, access is checked and logged before the service runs.
	 * 
	 * @throws InitializeException
	 *             If no business service has the given name.
	 * @throws BusinessServiceException
	 *             If the business service throws an uncaught exception.
	 */
	public void executeService(String serviceName, WorkFlowContext wfc) throws BusinessServiceException {
		// The guard skips building the message when debug is off.
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Executing Business service ["+serviceName+"]");
		}
		
		// Make sure that the service being requested exists:
		BusinessService servToRun = getServiceByName(serviceName);

		// Without an AccessDecisionManager the check and the audit log are skipped, and even a
		// context with no authentication runs.
		if (accessDecisionManager != null) {
			// A denial throws AccessDeniedException here, before the audit log, so denied calls
			// are not written to the security logger.
			checkAccess(wfc.getAuthentication(), servToRun);
			// audit log
			securityLogger.log(serviceName, wfc);
		}

		// Catches Throwable, Errors included, so callers only ever get a BusinessServiceException
		// and every failure reaches the exception logger.
		try {
			// The returned context is ignored, so modules must change wfc in place for results to
			// reach the caller.
			servToRun.execute(wfc);
		} catch (Throwable ex) {
			LOGGER.error("Error running Business service ["+serviceName+"]", ex);
			// Audit Log
			exceptionLogger.log(ex, wfc);
			throw new BusinessServiceException(
					"Error running Business service ["+serviceName+"]", ex);

		}
	}

	/**
	 * Fails before any access check or logging, so an unknown name is neither audited nor sent to
	 * the exception logger.
	 */
	private BusinessService getServiceByName(String serviceName)
			throws InitializeException {
		BusinessService servToRun = businessServices.get(serviceName);
		if (servToRun == null) {
			throw new InitializeException(
					"Could not find business service named: " + serviceName);
		}
		return servToRun;
	}

	/**
	 * Use this to ensure that the user has permission to actually execute the
	 * given business service.<br>
	 * This <b>MUST</b> be called prior to executing the service
	 * <p>
	 * 
	 * The dispatcher's default allowed and disallowed roles are passed to the
	 * access decision.
	 */
	private void checkAccess(Authentication authentication,
			BusinessService servToRun) {
		
		// A null authentication is denied here rather than passed to the decision manager.
		if(authentication == null) {
			throw new AccessDeniedException("Access is Denied: The workflow context had no authentication specified, however the business service execution manager has an AccessDecisionManager specified");
		}

		// Rebuilt on every call, allowed roles first and then disallowed. The service goes to
		// decide as the secured object.
		List<ConfigAttribute> defaults = new ArrayList<ConfigAttribute>();
		defaults.addAll(allowedRoles);
		defaults.addAll(disallowedRoles);		
		ConfigAttributeDefinition dispatcherDefaults = new ConfigAttributeDefinition(
				defaults);
		// decide signals denial by throwing; a normal return means access is granted.
		accessDecisionManager.decide(authentication, servToRun, dispatcherDefaults);
	}

	/**
	 * Called by Spring
	 */
	public void setAccessDecisionManager(
			AccessDecisionManager accessDecisionManager) {
		this.accessDecisionManager = accessDecisionManager;
	}

	/**
	 * @return the accessDecisionManager
	 */
	public AccessDecisionManager getAccessDecisionManager() {
		return accessDecisionManager;
	}

	/**
	 * @return the security logger
	 */
	public BusinessServiceSecurityLogger getSecurityLogger() {
		return securityLogger;
	}

	/**
	 * Called by Spring
	 */
	public void setSecurityLogger(
			BusinessServiceSecurityLogger loggingService) {
		this.securityLogger = loggingService;
	}

	/**
	 * Called by Spring.
	 * 
	 * Sets the logger for exceptions thrown by business services.
	 */
	public void setExceptionLogger(
			BusinessServiceExceptionLogger exceptionLoggingService) {
		this.exceptionLogger = exceptionLoggingService;
	}

	/**
	 * Sets a default list of allowed roles granted access to all services
	 *
	 *  Called by Spring
	 */
	public void setAllowedRoles(List<String> allowedRoles) {			
		// A null list throws NullPointerException; entries are appended to any earlier defaults.
		for(String role : allowedRoles) {
			this.allowedRoles.add(new DispatcherDefaultAllowedRole(role)); 
		} 
	}

	/**
	 * Sets a default list of disallowed roles denied access to all services
	 *
	 *  Called by Spring
	 */
	public void setDisallowedRoles(List<String> disallowedRoles) {
		for(String role : disallowedRoles) {
			this.disallowedRoles.add(new DispatcherDefaultDisallowedRole(role)); 
		} 
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// Required because executeService calls both loggers without null checks. The security
		// logger is required even when no AccessDecisionManager is set.
		Assert.notNull(securityLogger,
				"No Security logger configured in BusinessServiceExecutionManager");		
		Assert.notNull(exceptionLogger,
				"No Exception logger configured in BusinessServiceExecutionManager");		
	}

}
