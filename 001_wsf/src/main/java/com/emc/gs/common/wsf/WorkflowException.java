package com.emc.gs.common.wsf;

/**
 * WorkflowException is thrown by a workflow module that is unable to complete
 * it's operation for any reason.
 * <p>
 * Note: The Developer
 * <ul>
 * <li>Avoid long detail messages since the messages are usually written to a
 * log file, including the stack trace.</li>
 * <li>For technical differentiation (ie, diconnected socket) employ a specific
 * subclass of a WorkFlowException, or use the Throwable constructors.</li>
 * </ul>
 * 
 */
public class WorkflowException extends BusinessServiceException {

	private static final long serialVersionUID = -5516591900498727856L;


	public WorkflowException(String msg) {
		super(msg);
	}

	/**
	 * The module must not be null, since its name goes into the message; the cause's detail is
	 * added by the nested base.
	 */
	public WorkflowException(Module module,
			Throwable cause) {
		super("Execution of module [" + module.getName() + "] failed.", cause);
	}
}
