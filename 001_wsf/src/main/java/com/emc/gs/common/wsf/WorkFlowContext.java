package com.emc.gs.common.wsf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.Authentication;
import org.springframework.util.StringUtils;

/**
 * WorkFlowContext contains the specification of, and acts as the main
 * communication context of a WorkFlow configuration. <br>
 * 
 * The context should only be initialized by a class that implements any
 * communication protocol needed for a specific integration and it MUST contain
 * information provided by and validated by the Security management layer that
 * identifies the user as being allowed access to operations in the context.
 * 
 * After WorkFlow execution has started, both the integration layers and the
 * WorkFlow and BusinessService modules can access and modify information
 * located in the context. <br>
 * 
 * Note: Values provided will be converted to String when attempting to
 * <em>put</em> them into the context.
 * 
 */
public class WorkFlowContext implements Serializable {

	/**
	 * Fixed so serialized contexts stay compatible; every field, including the authentication and
	 * sub contexts, is serialized with it.
	 */
	private static final long serialVersionUID = -4162940768542856769L;

	private static final String NO_AUTHENTICATION = "No authentication details passed, or not Authenticated.";

	/**
	 * general purpose key value pairs specific to a workflow. Use
	 * getRequiredProperty or getOptionalProperty to access.
	 */
	private Map<String, String> properties;

	/**
	 * request authentication, from a reliable source. ( verified by
	 * authentication server of some sort )
	 */
	private Authentication authentication;

	/**
	 * Allows one WorkFlow to persist additional WorkFlows.
	 */
	private List<WorkFlowContext> subWorkflowContexts = new ArrayList<WorkFlowContext>();

	/**
	 * Leaves authentication null. Such a context runs only when the dispatcher has no
	 * AccessDecisionManager, unless addSubWorkflowContext later fills it from a parent.
	 */
	public WorkFlowContext() {
		properties = new HashMap<String, String>();
	}

	/**
	 * Builds a WorkFlowContext containing the request authentication.
	 * 
	 * @param authentication
	 * @throws InitializeException
	 *             if Authentication is null, or is not Authenticated
	 */
	public WorkFlowContext(Authentication authentication)
			throws InitializeException {
		this(null, authentication);
	}

	/**
	 * Builds a WorkFlowContext containing the request authentication.
	 * 
	 * @param properties
	 *            a map of key/value pairs provided to the workflow.
	 * @param authentication
	 * @throws InitializeException
	 */
	public WorkFlowContext(Map<String, String> properties,
			Authentication authentication) throws InitializeException {
		// A null or unauthenticated authentication rejects the whole context, and no properties
		// are copied.
		if (authentication != null && authentication.isAuthenticated()) {
			this.authentication = authentication;
			// Always a fresh map, so later changes to the caller's map do not reach this context,
			// and the reverse.
			this.properties = new HashMap<String, String>();
			if (properties != null) {
				for (String key : properties.keySet()) {
					// Entries with a null key or a null value are dropped silently, matching the
					// rule putProperty enforces.
					if (key != null && properties.get(key) != null) {
						this.properties.put(key, properties.get(key));
					}
				}
			}
		} else {
			throw new InitializeException(NO_AUTHENTICATION);
		}

	}

	/**
	 * Adds a key/value pair to the set of properties available to the workflow.
	 * Will overwrite any key/value pair that may already be there.
	 * 
	 * @param key
	 *            can not be null
	 * @param value
	 *            can not be null
	 * @throws IllegalArgumentException if the key or value is null
	 */
	public void putProperty(String key, String value) {
		// Keeping nulls out means a null from getOptionalProperty always means the key is absent.
		if (key == null || value == null) {
			throw new IllegalArgumentException(
					"property key or value can not be null");
		}
		properties.put(key, value);
	}

	/**
	 * 
	 * Gets the requested property, or null if none is found
	 * 
	 * @param key
	 * @return String, or null
	 */
	public String getOptionalProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Gets the property for the requested key
	 * 
	 * @param key
	 * @return the property
	 * @throws WorkflowException
	 *             if the key is not present or its value has no text
	 */
	public String getRequiredProperty(String key) throws WorkflowException {
		String result = properties.get(key);
		// hasText also rejects empty and whitespace-only values, so a stored "" or "  " still
		// throws here, while getOptionalProperty would return it.
		if (!StringUtils.hasText(result))
			throw new WorkflowException(
					"Required parameter ["+key+"] not found in workflow context");
		return result;
	}

	/**
	 * 
	 * @return the properties map
	 */
	public Map<String, String> getProperties() {
		// Returns the live map, so writes through it skip putProperty's null checks.
		return this.properties;
	}

	/**
	 * 
	 * @return the request authentication, if present.
	 */
	public Authentication getAuthentication() {
		// Null only for a context built with the no-arg constructor that no parent has filled in.
		return this.authentication;
	}

	/**
	 * 
	 * @param authentication
	 * @throws IllegalArgumentException
	 *             if Authentication is null, or is not Authenticated
	 */
	private void setAuthentication(Authentication authentication) {
		// Only addSubWorkflowContext calls this.
		if (authentication != null && authentication.isAuthenticated()) {
			this.authentication = authentication;
		} else {
			throw new IllegalArgumentException(NO_AUTHENTICATION);
		}
	}

	/**
	 * Attaches a sub WorkFlowContext. If the sub context has no authentication,
	 * it receives this context's authentication.
	 * 
	 * @param subWorkflowContext
	 */
	public void addSubWorkflowContext(WorkFlowContext subWorkflowContext) {
		if (subWorkflowContext == null) {
			throw new IllegalArgumentException(
					"subWorkflowContext can not be null");
		}
		// Only fills a missing authentication; a sub context keeps its own. If the parent's
		// authentication has since been marked unauthenticated, setAuthentication throws and the
		// sub context is not added.
		if (subWorkflowContext.getAuthentication() == null
				&& getAuthentication() != null) {
			subWorkflowContext.setAuthentication(getAuthentication());
		}
		// The same instance is appended, and adding it twice lists it twice.
		subWorkflowContexts.add(subWorkflowContext);
	}

	/**
	 * The list of sub workflow contexts added with
	 * {@link #addSubWorkflowContext(WorkFlowContext)}
	 * 
	 * @return The list.
	 */
	public List<WorkFlowContext> getSubWorkflowContexts() {
		// The live list; changes through it skip the null check and the authentication copy.
		return subWorkflowContexts;
	}

}
