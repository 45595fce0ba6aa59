package com.emc.gs.common.wsf.logging;

import com.emc.gs.common.wsf.WorkFlowContext;

/**
 * Logger interface for logging exceptions within {@link com.emc.gs.common.wsf.BusinessService}
 * 
 */
public interface BusinessServiceExceptionLogger {

    /**
     * Receives the failure and the context in use when it happened.
     */
    void log(Throwable e, WorkFlowContext workflowContext);
}
