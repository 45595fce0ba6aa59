/*
 * Wraps one role name as a Spring Security ConfigAttribute, so the dispatcher can pass its default
 * allowed roles to the AccessDecisionManager.
 */
package com.emc.gs.common.wsf.dispatcher;

import org.springframework.security.ConfigAttribute;

public class DispatcherDefaultAllowedRole implements ConfigAttribute {

	private static final long serialVersionUID = -594242069589942142L;
	private final String roleAttribute;
	public DispatcherDefaultAllowedRole(String role) {
		this.roleAttribute = role;
	}

	public String getAttribute() {
		return roleAttribute;
	}

}
