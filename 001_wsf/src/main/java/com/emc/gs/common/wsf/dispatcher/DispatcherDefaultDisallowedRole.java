/*
 * Wraps one role name as a Spring Security ConfigAttribute. The dispatcher adds these after the
 * allowed roles in the defaults it passes to the AccessDecisionManager.
 */
package com.emc.gs.common.wsf.dispatcher;

import org.springframework.security.ConfigAttribute;

public class DispatcherDefaultDisallowedRole implements ConfigAttribute {

	private static final long serialVersionUID = 7428966810430411451L;
	private final String roleAttribute;
	public DispatcherDefaultDisallowedRole(String role) {
		super();
		this.roleAttribute = role;

	}

	public String getAttribute() {
		return roleAttribute;
	}

}
