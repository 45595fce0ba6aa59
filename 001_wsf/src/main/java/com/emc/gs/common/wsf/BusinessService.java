/*
 * Declares a Module that also holds sub-modules, allowed and disallowed role names, and audit
 * loggers, all supplied through setters.
 */
package com.emc.gs.common.wsf;

import com.emc.gs.common.wsf.logging.AuditEventLogger;

import java.util.List;
import java.util.Map;

public interface BusinessService extends Module {

	public abstract List<Module> getModules();

	public abstract void setModules(List<Module> modules);

	public abstract List<String> getAllowedRoles();

	public abstract List<String> getDisallowedRoles();

	/**
	 * Called by Spring
	 */
	public abstract void setAllowedRoles(List<String> allowedRoles);

	public abstract void setDisallowedRoles(List<String> disallowedRoles);

	/**
	 * Takes, for each module, the list of audit event loggers associated with it.
	 */
	public abstract void setAuditLoggers(
			Map<Module, List<AuditEventLogger>> moduleLoggerHash);
}
