package com.selrobex.drasator.security;

import java.util.Collection;

public interface UserManager {


	/**
	 * <p>Add a new {@code User} for the given {@code username}.  If the user already exists then it will throw a {@link ResourceExistsException}.</p>
	 *
	 * @param username the new username to add
	 * @param superUser flag whether the user will have dbms-admin:* or not
	 * @param password the password for the user
	 * @throws ResourceExistsException thrown when the resource already exists
	 * @throws DrasatorSecurityException  thrown for other unrecoverable errors
	 */
	public void addUser(String username, boolean superUser, char[] password) throws DrasatorSecurityException, ResourceExistsException, IllegalPasswordException, DrasatorAuthorizationException;

	/**
	 * <p>Delete the {@code User} with the given {@code username}.</p>
	 *
	 * @param username the existing user to delete
	 * @throws ResourceNotFoundException if the user does not exist
	 * @throws DrasatorSecurityException  thrown for other unrecoverable errors
	 */
	public void deleteUser(String username) throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException;

	/**
	 * <p>Return a {@code Collection} of all the users known to this {@code UserManager}.</p>
	 *
	 * @return all the users in the security system.
	 * @throws DrasatorSecurityException thrown in case of unrecoverable errors
	 */
	public Collection<String> getAllUsers() throws DrasatorSecurityException;

	/**
	 * <p>Change {@code oldPassword} to {@code newPassword} for the user with {@code username}.</p>
	 *
	 * @param username    the user's username
	 * @param oldPassword the user's old password
	 * @param newPassword the user's new password
	 * @throws ResourceNotFoundException    if the {@code username} does not exist
	 * @throws IllegalArgumentException if the {@code oldPassword} is incorrect
	 * @throws DrasatorSecurityException     thrown in case of unrecoverable errors
	 */
	public void changePassword(String username, char[] oldPassword, char[] newPassword) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException, IllegalArgumentException, IllegalPasswordException;

	/**
	 * <p>Get the roles currently assigned to the user with the given {@code theUsername}.</p>
	 *
	 * @param theUsername the username for which the roles are returned
	 * @return the collection of roles assigned to the user
	 * @throws ResourceNotFoundException if the given user is not known to the security system
	 * @throws DrasatorSecurityException thrown in case of unrecoverable errors
	 */
	public Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * <p>Set the roles assigned to the user with the given {@code theUsername}.</p>
	 *
	 * @param theUsername the username for which the roles will be set
	 * @param theRoles the roles to assign to the user
	 * @throws ResourceNotFoundException if the given user is not known to the security system
	 * @throws DrasatorSecurityException thrown in case of unrecoverable errors
	 */
	public void setUserRoles(String theUsername, Collection<String> theRoles) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * <p>Adds a new role to the current set of roles for the user with the given {@code theUsername}.</p>
	 *
	 * @param theUsername the username for which the roles will be set
	 * @param theRole    the role which will be added to the user's roles
	 * @throws ResourceNotFoundException if the given user is not known to the security system
	 * @throws DrasatorSecurityException thrown in case of unrecoverable errors
	 */
	public void addUserRole(String theUsername, String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * <p>Removes a role from the current set of roles for the user with the given {@code theUsername}.</p>
	 *
	 * @param theUsername the username for which the roles will be set
	 * @param theRole    the role which will be removed from the user's roles
	 * @throws ResourceNotFoundException if the given user is not known to the security system
	 * @throws DrasatorSecurityException thrown in case of unrecoverable errors
	 */
	public void deleteUserRole(String theUsername, String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

	/**
	 * <p>
	 * Returns true/false to indicate whether the given user is a super user or not.
	 * </p>
	 *
	 * @param theUsername the username for which we want to check
	 * @return true if the user is a super user; false otherwise
	 * @throws DrasatorSecurityException thrown in case of unrecoverable errors
	 */
	public boolean isSuperUser(String theUsername) throws DrasatorSecurityException, DrasatorAuthorizationException;

	public boolean isUserEnabled(String username) throws DrasatorSecurityException, DrasatorAuthorizationException;

	public void setUserEnabled(String username, boolean enabled) throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException;

	boolean isUserAutoCreated(String theUsername);
}
