package com.selrobex.drasator.security;

import java.util.Collection;

/**
 * Application layer for user management.
 *
 */
public interface UserManager {

	/**
	 * Add a user with the given name, is super user status, and initial password.
	 *
	 * @param theUser user name
	 * @param theSuperUser super user status
	 * @param theInitialPassword initial password (will be destroyed after use)
	 */
	void addUser(String theUser, boolean theSuperUser, char[] theInitialPassword)
			throws DrasatorSecurityException, ResourceExistsException, IllegalPasswordException, DrasatorAuthorizationException;

	/**
	 * Delete user with given name.
	 *
	 * @param theUser user name
	 */
	void deleteUser(String theUser)
			throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException;

	/**
	 * All users known to the system.
	 *
	 * @return list of users
	 */
	Collection<String> getAllUsers() throws DrasatorSecurityException;

	/**
	 * Sets the password for the given user.
	 *
	 * @param theUser user name
	 * @param theNewPassword password (will be destroyed after use)
	 */
	void changePassword(String theUser, char[] theNewPassword)
			throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException, IllegalArgumentException, IllegalPasswordException;

	/**
	 * Get all roles for the given user.
	 *
	 * @param theUser user name
	 * @return roles
	 */
	Collection<String> getUserRoles(String theUser) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * Set the role for the given user to the value of the second argument.
	 *
	 * @param theUser user name
	 * @param theValue roles
	 *
	 */
	void setUserRoles(String theUser, Collection<String> theValue)
			throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * Add the given role to the user.
	 *
	 * @param theUser user name
	 * @param theRole role
	 */
	void addUserRole(String theUser, String theRole)
			throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * Removes the given role from the user.
	 *
	 * @param theUser user name
	 * @param theRole role
	 */
	void deleteUserRole(String theUser, String theRole)
			throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * Is the given user a super user.
	 *
	 * @param theUser user name
	 */
	boolean isSuperUser(String theUser)
			throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * Is the given user enabled.
	 *
	 * @param theUser user name
	 * @return status
	 */
	boolean isUserEnabled(String theUser) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * Enable the given user.
	 *
	 * @param theUser user name
	 * @param theEnable enable flag
	 */
	void setUserEnabled(String theUser, boolean theEnable)
			throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException;
}
