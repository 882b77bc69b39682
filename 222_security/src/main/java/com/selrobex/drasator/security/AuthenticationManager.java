package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.collect.ImmutableSet;

/**
 * A low-level, direct interface to an authentication backend.
 *
 * Subclasses of this class should be thread-safe.
 *
 */
public interface AuthenticationManager extends Disposable {

	/**
	 * Add the specified user, which must not be {@code wildcard(USER)}.
	 *
	 * @param theUser user to add
	 * @throws SecurityManagerException if {@code theUser} cannot be added by the security manager
	 * @throws ResourceExistsException if {@code theUser} already exists
	 */
	void add(User theUser) throws SecurityManagerException, ResourceExistsException;

	/**
	 * Delete the specified user.
	 *
	 * @param theUser user to delete
	 * @throws ResourceNotFoundException if {@code theUser} does not exist
	 * @throws SecurityManagerException if {@code theUser} cannot be deleted from the security manager
	 */
	void delete(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Delete the specified users.
	 * @param theUsers the users to delete
	 * @throws ResourceNotFoundException if {@code theUsers} contains users that do not exist
	 * @throws SecurityManagerException if {@code theUsers} cannot be deleted from the security manager
	 */
	void delete(Iterable<User> theUsers) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Clear all users out of the authentication manager.
	 *
	 * @throws SecurityManagerException if the users cannot be cleared
	 */
	void clear() throws SecurityManagerException;

	/**
	 * Return an immutable set of all valid users within the current store.
	 *
	 * @return users in current user store
	 * @throws SecurityManagerException if users cannot be obtained
	 */
	ImmutableSet<User> users() throws SecurityManagerException;

	/**
	 * Return the encrypted password for {@code theUser}.
	 *
	 * @param theUser for which {@code theUser} password will be returned
	 * @throws ResourceNotFoundException if {@code theUser} does not exist
	 * @throws SecurityManagerException if {@code theUser} does not exist, or cannot be found
	 */
	String encryptedPassword(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Verify whether {@code theUser} exists in the user store.
	 *
	 * @param theUser to check against
	 * @return whether {@code theUser} exists in the user store
	 * @throws SecurityManagerException if {@code theUser} cannot be found
	 */
	boolean userExists(User theUser) throws SecurityManagerException;

	/**
	 * @see SystemSecurityManager#isSuperUser(User)
	 */
	boolean isSuperUser(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * @see SystemSecurityManager#isUserEnabled(User)
	 */
	boolean isUserEnabled(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Return whether the specified password matches this {@code theUser} password.
	 *
	 * @param theUser for which {@code theUser} password will be checked against
	 * @param thePassword password to check against {@code theUser} password
	 * @return whether the provided form of {@code theUser} is the same as the expected form of {@code theUser} password
	 * @throws SecurityManagerException if verification cannot take place
	 * @throws ResourceNotFoundException if {@code theUser} is not a valid user
	 */
	boolean verifyPassword(User theUser, char[] thePassword) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Update {@code theUser} password to the specified value.
	 *
	 * @param theUser user whose password is being changed
	 * @param thePassword new password for {@code theUser}
	 * @throws ResourceNotFoundException if {@code theUser} is not a valid user
	 * @throws SecurityManagerException if the password cannot be changed
	 */
	void setPassword(User theUser, char[] thePassword) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Update the enabled status of {@code theUser}.
	 * Disabling {@code theUser} disables
	 * its authentication, but {@code theUser} is still present.
	 *
	 * @param theUser user who is to be disabled/enabled
	 * @param theEnabled distinguishes whether authorization will succeed against {@code theUser}
	 * @throws ResourceNotFoundException if {@code theUser} is not a valid user
	 * @throws SecurityManagerException if the enabled status cannot be updated
	 */
	void setUserEnabled(User theUser, boolean theEnabled) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Update the super-user status of {@code theUser}.
	 *
	 * @param theUser for which super-user status is altered
	 * @param theSuperUser does {@code theUser} need to be set to superuser status?
	 * @throws ResourceNotFoundException if {@code theUser} is not a valid user
	 * @throws SecurityManagerException if the super-user status cannot be updated
	 */
	void setSuperUser(User theUser, boolean theSuperUser) throws SecurityManagerException, ResourceNotFoundException;
}
