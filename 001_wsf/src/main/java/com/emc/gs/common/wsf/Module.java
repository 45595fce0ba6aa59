package com.emc.gs.common.wsf;

import org.springframework.beans.factory.InitializingBean;

/**
 * Extends InitializingBean, so Spring calls each module's afterPropertiesSet once its properties
 * are set.
 */
public interface Module extends InitializingBean {

	/**
	 * Runs this module against the given context and returns the resulting
	 * context.
	 */
	public WorkFlowContext execute(WorkFlowContext workFlowContext)
			throws Exception;

	public abstract String getName();

}
