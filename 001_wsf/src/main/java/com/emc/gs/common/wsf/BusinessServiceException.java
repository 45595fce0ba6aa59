package com.emc.gs.common.wsf;

import org.springframework.core.NestedCheckedException;
import org.springframework.util.Assert;

/**
 * Thrown when a business service has experienced a condition that is unexpected
 * or unrecoverable.
 * 
 */
public class BusinessServiceException extends NestedCheckedException {

	/**
	 * Fixed so serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = -1884237482030491599L;

	/**
	 * Constructor for BusinessServiceException.
	 * 
	 * @param msg
	 *            the detail message
	 */
	public BusinessServiceException(String msg) {
		super(msg);
		Assert
				.hasText(BusinessServiceException.class.getName()
						+ " must have a detailed message specified", msg);
	}

	/**
	 * Constructor for BusinessServiceException.
	 * 
	 * @param msg
	 *            the detail message
	 * @param cause
	 *            the root cause
	 */
	public BusinessServiceException(String msg, Throwable cause) {
		// The Spring nested base keeps the cause and appends its message to this exception's
		// message.
		super(msg, cause);
		Assert
				.hasText(BusinessServiceException.class.getName()
						+ " must have a detailed message specified", msg);
	}

}
