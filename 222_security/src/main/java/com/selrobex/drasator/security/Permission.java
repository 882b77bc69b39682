package com.selrobex.drasator.security;

import java.util.List;

/**
 * <p>A permission as the security managers' callers name it: a subject (user or role) by name, the action it may
 * take, and the resource it may take it on, by type and names (a multi-part resource such as a named graph of a
 * database has one name per part, e.g. {@code [db, graph]}).</p>
 *
 * @see Permissions
 */
public interface Permission {

	/**
	 * @return the name of the user or role that holds the permission
	 */
	String getSubject();

	/**
	 * @return the type of the subject ({@link CoreResourceType#USER} or {@link CoreResourceType#ROLE}), or
	 * {@link CoreResourceType#ALL} for the
	 * wildcard subject {@code *}, or {@code null} when it was not given and the manager call (user or role permission)
	 * tells it
	 */
	CoreResourceType getSubjectType();

	ActionType getActionType();

	SecurityResourceType getResourceType();

	/**
	 * @return the names of the resource's parts
	 */
	List<String> getResourceNames();
}
