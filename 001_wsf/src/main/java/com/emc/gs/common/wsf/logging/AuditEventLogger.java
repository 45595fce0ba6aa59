package com.emc.gs.common.wsf.logging;

import com.emc.gs.common.wsf.WorkFlowContext;

/**
 * Logger interface which allows to log the workflow data after a module has been executed.
 * 
 */
public interface AuditEventLogger {

    /**
     * Called after each audited module with its name and the context afterwards.
     */
    void log(String moduleName, WorkFlowContext workflowContext);
   
}
