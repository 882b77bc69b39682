package com.selrobex.drasator.security;

/**
 * Named graph security layer
 */
public interface NamedGraphSecurityManager {

	/**
	 * Return if the specified user can access the provided resource
	 *
	 * @param user       the user to check
	 * @param database   the database
	 * @param action     the action
	 * @param theURI     the URI of the resource
	 * @return true if access is allowed or false if it is not
	 */
	public boolean canAccess(String user, String database, ActionType action, com.drasator.stark.Resource theURI);

	/**
	 * Return the list of resources the specified user can access
	 *
	 * @param user       the user to check
	 * @param database   the database
	 * @param action     the action
	 * @return an Iterable of URIs the user can access
	 */
	public Iterable<com.drasator.stark.Resource> hasAccessTo(String user, String database, ActionType action);
}
