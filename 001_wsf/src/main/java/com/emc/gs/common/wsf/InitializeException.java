package com.emc.gs.common.wsf;

/**
 * Thrown when a context or a business service can not be set up, such as a context without an
 * authenticated user or a service name that is not registered.
 */
public class InitializeException extends BusinessServiceException {

	private static final long serialVersionUID = 3520768214391541046L;

	public InitializeException(String msg) {
		super(msg);
	}
}
