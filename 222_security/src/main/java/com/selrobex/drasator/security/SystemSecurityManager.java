/*
 * Declares the contract for a store of users, roles, role assignments and permission resources,
 * along with each user's password data and enabled and superuser flags. Callers register
 * SecurityChangedListener callbacks, and the manager is also Disposable and Refreshable. The list
 * forms of add and delete default to looping over the single-item forms, so an implementation
 * needs only the single-item ones unless it can batch. Every method that names a specific user,
 * role or object for lookup or change also declares ResourceNotFoundException, alongside the
 * SecurityManagerException and DrasatorSecurityException that every data method declares.
 */
package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.List;

public interface SystemSecurityManager extends Disposable, Refreshable {

	/**
	 * Listeners get a user as a plain String, not a User, in each of the two callbacks of the
	 * nested interface.
	 */
	void addListener(SecurityChangedListener l);

	void add(User u) throws SecurityManagerException, DrasatorSecurityException;
	/**
	 * Unlike add(User), this form takes a raw password and can reject it with
	 * IllegalPasswordException.
	 */
	void add(User u, char[] thePassword) throws com.selrobex.drasator.security.IllegalPasswordException, ResourceExistsException, SecurityManagerException, DrasatorSecurityException;
	void add(Role r) throws ResourceExistsException, SecurityManagerException, DrasatorSecurityException;
	void add(RoleAssignment ra) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	void add(PermissionResource p) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	/**
	 * Add each of the permissions; a manager that can store them at once overrides this.
	 */
	default void add(List<PermissionResource> thePermissions) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
		// Items go through add one at a time in list order; an empty list does nothing, and if one
		// add throws, the default neither undoes the earlier ones nor tries the later ones.
		for (PermissionResource aPermission : thePermissions) {
			add(aPermission);
		}
	}

	void delete(User u) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	/**
	 * Only role deletion takes a prune flag and declares ResourceInUseException, which the other
	 * single-item deletes do not.
	 */
	void delete(Role r, boolean thePruneUserRoles) throws ResourceNotFoundException, ResourceInUseException, SecurityManagerException, DrasatorSecurityException;
	void delete(RoleAssignment ra) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	void delete(PermissionResource p) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	/**
	 * Delete each of the permissions; a manager that can delete them at once overrides this.
	 */
	default void delete(List<PermissionResource> thePermissions) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException {
		// Same order and failure behaviour as the bulk add: list order, stop at the first
		// exception, no undo.
		for (PermissionResource aPermission : thePermissions) {
			delete(aPermission);
		}
	}

	void deleteAllUsers() throws SecurityManagerException, DrasatorSecurityException;
	/**
	 * Like delete(Role, boolean), the bulk role delete carries the prune flag and may throw
	 * ResourceInUseException.
	 */
	void deleteAllRoles(boolean thePruneUserRoles) throws ResourceInUseException, SecurityManagerException, DrasatorSecurityException;
	void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException;
	void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException;

	ImmutableSet<User> users() throws SecurityManagerException, DrasatorSecurityException;
	ImmutableSet<Role> roles() throws SecurityManagerException, DrasatorSecurityException;
	/**
	 * The three roleAssignments overloads filter by user, filter by role, or return all; only the
	 * filtered ones can report a missing resource.
	 */
	ImmutableSet<RoleAssignment> roleAssignments(User u) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	ImmutableSet<RoleAssignment> roleAssignments(Role r) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException, DrasatorSecurityException;

	/**
	 * permissionsOf looks up by the holder, permissionsOver by the object acted on;
	 * effectiveUserPermissions is the separate per-user query.
	 */
	ImmutableSet<PermissionResource> permissionsOf(PermissionSubject s) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	ImmutableSet<PermissionResource> permissionsOver(PermissionObject o) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	ImmutableSet<PermissionResource> effectiveUserPermissions(User u) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	String encryptedPassword(User u) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	/**
	 * The SHA-1 hash of the user's password, null if none is stored; a manager that keeps no password hashes (LDAP)
	 * throws UnsupportedOperationException.
	 */
	String sha1Password(User u) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	/**
	 * When the user's password was last set (epoch milliseconds), null if not known; a manager that keeps no
	 * passwords (LDAP) throws UnsupportedOperationException.
	 */
	Long passwordChangedTime(User u) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	boolean userExists(User u) throws SecurityManagerException, DrasatorSecurityException;
	boolean roleExists(Role r) throws SecurityManagerException, DrasatorSecurityException;
	boolean roleAssignmentExists(RoleAssignment r) throws SecurityManagerException, DrasatorSecurityException;
	boolean permissionExists(PermissionResource p) throws SecurityManagerException, DrasatorSecurityException;
	/**
	 * Returns an ImmutableCollection, not the ImmutableSet the other listing methods return.
	 */
	ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException, DrasatorSecurityException;

	boolean isSuperUser(User u) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	boolean isUserEnabled(User u) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	/**
	 * A wrong password gives false rather than an exception; a missing user gives
	 * ResourceNotFoundException.
	 */
	boolean verifyPassword(User u, char[] thePassword) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	void setPassword(User u, char[] thePassword) throws ResourceNotFoundException, com.selrobex.drasator.security.IllegalPasswordException, SecurityManagerException, DrasatorSecurityException;
	/**
	 * Adds the user with the password of which the data holds the hash (checked against the password policy when the
	 * data was made, see {@link PasswordPolicyEnforcer#getPasswordMetadata}).
	 */
	void add(User u, PasswordData thePassword) throws com.selrobex.drasator.security.IllegalPasswordException, ResourceExistsException, SecurityManagerException, DrasatorSecurityException;
	/**
	 * Pairs with add(User, PasswordData): both take password data rather than raw characters.
	 */
	void setPassword(User u, PasswordData thePassword) throws ResourceNotFoundException, com.selrobex.drasator.security.IllegalPasswordException, SecurityManagerException, DrasatorSecurityException;
	/**
	 * OperationNotSupportedException is declared only here and in setSuperuser, so a manager may
	 * refuse to change these two flags.
	 */
	void setUserEnabled(User u, boolean theEnabled) throws com.selrobex.drasator.security.OperationNotSupportedException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;
	void setSuperuser(User u, boolean theSuperuser) throws com.selrobex.drasator.security.OperationNotSupportedException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException;

	public static interface SecurityChangedListener {
		void authenticationChanged(String u);
		void authorizationChanged(String u);
	}
}
