/*
 * Runs a configured list of modules in order against one workflow context, passing the context
 * each module returns on to the next. When the context has sub-contexts and a module is itself a
 * BusinessService, that module instead runs once per sub-context, and the main context is carried
 * forward unchanged. After each module, any audit loggers mapped to that module receive the
 * current context. Any exception from a module, its timing log or its audit is wrapped in a
 * WorkflowException naming that module, which stops the remaining modules. Spring's
 * afterPropertiesSet hook rejects a missing or empty name.
 */
package com.emc.gs.common.wsf.impl;

import com.emc.gs.common.wsf.BusinessService;
import com.emc.gs.common.wsf.InitializeException;
import com.emc.gs.common.wsf.Module;
import com.emc.gs.common.wsf.WorkFlowContext;
import com.emc.gs.common.wsf.WorkflowException;
import com.emc.gs.common.wsf.logging.AuditEventLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Simple Business Service - that implements {@link BusinessService} method for a set of {@link Module}s
 */
public class GenericBusinessService implements BusinessService, InitializingBean {

	/**
	 * Timings are taken only when INFO is enabled, so the clock is not read when nothing would be
	 * logged.
	 */
	private static Logger LOGGER = Logger.getLogger(GenericBusinessService.class);

    private List<Module> modules = new ArrayList<Module>();

    private String name;

    /**
     * Empty until a setter replaces it; the setters store the list reference they are given.
     */
    private List<String> allowedRoles = Collections.emptyList();

    private List<String> disallowedRoles = Collections.emptyList();

    /**
     * A null map means no module is audited.
     */
    private Map<Module, List<AuditEventLogger>> auditEventLoggers;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public WorkFlowContext execute(WorkFlowContext workflowContext) throws WorkflowException {
    	// Both start times stay 0 when INFO is off, but they are only read under the same INFO
    	// check.
    	long startTime=0;
    	long moduleStartTime=0;
    	if (LOGGER.isInfoEnabled()){
    		startTime = System.currentTimeMillis();
    	}
        for (Module module : modules) {
            try {
            	if (LOGGER.isInfoEnabled()){
        			moduleStartTime = System.currentTimeMillis();
        		}
                // Takes this branch when there are no sub-contexts, or when the module is not a
                // BusinessService, and keeps the context it returns. For example, with two
                // sub-contexts and a nested BusinessService module, execution moves to the loop
                // below and that module runs twice, once per sub-context.
                if (workflowContext.getSubWorkflowContexts().isEmpty() || !(module instanceof BusinessService)) {
                	workflowContext = module.execute(workflowContext);
                } else if (module instanceof BusinessService) {
                	// false should never occur due to above check.
                	for (WorkFlowContext swfc : workflowContext.getSubWorkflowContexts()) {
                		// The returned context is discarded, so a nested service must change each
                		// sub-context in place.
                		module.execute(swfc);
                	}
                }
            	if (LOGGER.isInfoEnabled()){
    				LOGGER.info("Execution of module " + module.getName() + " took " + (System.currentTimeMillis() - moduleStartTime ) + "miliseconds");
            	}
                // The lookup goes through the map's key set, so it relies on Module's equals and
                // hashCode.
                if (auditEventLoggers != null && auditEventLoggers.keySet().contains(module)) {
                    performAudit(workflowContext, module); // perform audit
                }
            } catch (Exception e) {
                // Catching Exception here also covers failures thrown by audit loggers.
                throw new WorkflowException(module, e);
            }
        }
        if (LOGGER.isInfoEnabled()){
			LOGGER.info("Execution of Business Service " + this.getName() + " took " + (System.currentTimeMillis() - startTime ) + "miliseconds");
		}
        return workflowContext;
    }

    private void performAudit(WorkFlowContext workflowContext, Module module) {
        // Reached only after the contains check, so this module has an entry; loggers are called
        // in list order.
        List<AuditEventLogger> loggers = auditEventLoggers.get(module);
        for (AuditEventLogger logger : loggers) {
            logger.log(module.getName(), workflowContext);
        }
    }

    @Override
    public List<Module> getModules() {
        return modules;
    }

    @Override
    public void setModules(List<Module> steps) {
        this.modules = steps;
    }

    @Override
    public List<String> getAllowedRoles() {
        return allowedRoles;
    }

    @Override
    public List<String> getDisallowedRoles() {
        return disallowedRoles;
    }

    @Override
    public void setAllowedRoles(List<String> roles) {
        this.allowedRoles = roles;
    }

    @Override
    public void setDisallowedRoles(List<String> roles) {
        this.disallowedRoles = roles;
    }

    /* Interface implementation */
    public void afterPropertiesSet() throws Exception {
        // checked if all the fields needed are set
        if (name == null || name.isEmpty()) {
            // Spring calls this once properties are injected, so a null or "" name stops the bean
            // from being created.
            throw new InitializeException("Business service has no name specified");
        }
    }

    @Override
    public void setAuditLoggers(Map<Module, List<AuditEventLogger>> auditEventLoggers) {
        this.auditEventLoggers = auditEventLoggers;
    }

}
