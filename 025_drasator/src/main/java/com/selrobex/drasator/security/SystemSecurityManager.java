package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.collect.ImmutableCollection;

/**
 * Drasator Security.
 *
 * Manages security policies for a particular object; the byte, char, and other arrays passed to this class will
 * not be modified and callers should clear arrays after each invocation as needed.
 */
public interface SystemSecurityManager<ID> extends Disposable {

	/**
	 * Refresh from underlying data store.
	 */
	void refresh() throws PersistenceManagerException;

	/**
	 * Adds a new user to the system; re-adding an existing user is an error.
	 *
	 * @param theUserPK the user's internal PK
	 */
	void add(User<ID> theUserPK) throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Adds a new role to the system; re-adding an existing role is an error.
	 *
	 * @param theRolePK the role's internal PK
	 */
	void add(Role<ID> theRolePK) throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Adds a new generic security resource to the system; re-adding an existing generic security resource is an error.
	 *
	 * @param theGenericSRPK the generic security resource's internal PK
	 */
	void add(GenericSecurityResource<ID> theGenericSRPK)
		throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Adds a new role assignment to the system; re-adding an existing role assignment is an error; add all assignments to a
	 * subject in an ID batch to eliminate contention.
	 *
	 * @param theRoleAssignmentPK the role assignment's internal PK
	 */
	void add(RoleAssignment<ID> theRoleAssignmentPK)
		throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Adds a permission to the system; re-adding an existing permission is an error; add all permission to a subject in an
	 * ID batch to eliminate contention.
	 *
	 * @param thePermissionPK the permission's internal PK
	 */
	void add(Permission<ID> thePermissionPK)
		throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes a user from the system.
	 *
	 * @param theUserPK the user's internal PK
	 */
	void delete(User<ID> theUserPK)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes a role from the system.
	 *
	 * @param theRolePK the role's internal PK
	 * @param theCascade force deletion of the role and any assignments of it
	 */
	void delete(Role<ID> theRolePK, boolean theCascade)
		throws ResourceNotFoundException, ResourceInUseException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes a generic security resource from the system.
	 *
	 * @param theGenericSRPK the generic security resource's internal PK
	 */
	void delete(GenericSecurityResource<ID> theGenericSRPK)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes a role assignment from the system.
	 *
	 * @param theRoleAssignmentPK the role assignment's internal PK
	 */
	void delete(RoleAssignment<ID> theRoleAssignmentPK)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes a {@link Permission} from the system.
	 *
	 * @param thePermissionPK the permission's internal PK
	 */
	void delete(Permission<ID> thePermissionPK)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all users from the system.
	 */
	void deleteAllUsers() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all roles from the system.
	 *
	 * @param theCascade force deletion of the roles and any assignments
	 */
	void deleteAllRoles(boolean theCascade)
		throws ResourceInUseException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all generic security resources from the system.
	 */
	void deleteAllGenericSecurityResources() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all role assignments from the system.
	 */
	void deleteAllRoleAssignments() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all permissions from the system.
	 */
	void deleteAllPermissions() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The set of all users.
	 *
	 * @return the set of all users in the system
	 */
	ImmutableCollection<User<ID>> users() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The set of all roles.
	 *
	 * @return the set of all roles in the system
	 */
	ImmutableCollection<Role<ID>> roles() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The set of all generic security resources.
	 *
	 * @return the set of all generic security resources in the system
	 */
	ImmutableCollection<GenericSecurityResource<ID>> genericSecurityResources()
		throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The set of generic security resources of a particular type.
	 *
	 * @param theGenericSecurityResourceType the type of generic security resources to list
	 *
	 * @return the list of generic security resources of the given type
	 */
	ImmutableCollection<GenericSecurityResource<ID>> genericSecurityResources(
		GenericSecurityResourceType theGenericSecurityResourceType)
		throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The roles the given user has. An user inherits all privileges (and roles) of all its roles, and their roles
	 * and privileges, etc. If a user has three roles a, b, and c then it inherits role c, all privileges (and roles)
	 * of role c, and all privileges of role b. Transitive roles are not reported.
	 *
	 * @param theUser the user
	 */
	ImmutableCollection<RoleAssignment<ID>> roleAssignments(User<ID> theUser)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The users to which the given roles is assigned to. Transitive assignments are not reported.
	 *
	 * @param theRole the role
	 */
	ImmutableCollection<RoleAssignment<ID>> roleAssignments(final Role<ID> theRole)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The privileges the given {@link PermissionSubject} have; transitive permission (e.g., through privilege inheritance)
	 * are not reported here; use effectiveUserPermissions for that.
	 *
	 * @param thePermissionSubject the permission subject
	 */
	ImmutableCollection<Permission<ID>> permissionsOf(PermissionSubject<ID> thePermissionSubject)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The permissions over a certain object; transitive permission users, roles, and permission objects are included here.
	 *
	 * @param thePermissionObject a permission object
	 */
	ImmutableCollection<Permission<ID>> permissionsOver(PermissionObject<ID> thePermissionObject)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The effective permissions of the {@link User}, i.e., all transitive permissions granted to it from other roles (as well
	 *         as permissions directly assigned to it and to the roles it has).
	 *
	 * @param theUser the user for which to get effective permissions
	 */
	ImmutableCollection<Permission<ID>> effectiveUserPermissions(User<ID> theUser)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * The encrypted password for the given user. Note that implementations may choose to never store credentials (even
	 * encrypted) in memory, instead loading them from the authentication mechanism as needed. As such, calling this method
	 * may load credentials from the authentication mechanism or return null.
	 *
	 * @param theUser the user
	 */
	String encryptedPassword(User<ID> theUser)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Does the given user exist.
	 *
	 * @param theUserPK the user
	 */
	boolean userExists(User<ID> theUserPK) throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Does the given role exist.
	 *
	 * @param theRolePK the role
	 */
	boolean roleExists(Role<ID> theRolePK) throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Does the given generic security resource exist.
	 *
	 * @param theGenericSRPK the generic security resource
	 */
	boolean genericSecurityResourceExists(GenericSecurityResource<ID> theGenericSRPK)
		throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Does the given role assignment exist.
	 *
	 * @param theRoleAssignmentPK the role assignment
	 */
	boolean roleAssignmentExists(RoleAssignment<ID> theRoleAssignmentPK)
		throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Does the given permission exist.
	 *
	 * @param thePermissionPK the permission
	 */
	boolean permissionExists(Permission<ID> thePermissionPK) throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Is the given user allowed (by default) all permissions? If superuser is set to true, then the user is granted full
	 * access, unless denied access explicitly. If the user is set to false (default) then permissions are evaluated in the
	 * typical manner.
	 *
	 * @param theUser the user
	 *
	 * @return a boolean indicating the user's super user status; the default state is not a super user
	 */
	boolean isSuperUser(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * If user is enabled then user may authenticate; otherwise, user may not authenticate. All other authorization policies
	 * still apply.
	 *
	 * @param theUser the user
	 *
	 * @return a boolean indicating if the given user is enabled, the default (if user is not present) is enabled (true)
	 */
	boolean isUserEnabled(User<ID> theUser)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Returns 'true' if verification succeeds
	 *
	 * @param theUser the user
	 * @param thePassword the user's password to check
	 */
	boolean verifyPassword(User<ID> theUser, char[] thePassword)
		throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Sets the password for the given user to the given value.
	 *
	 * @param theUser the user
	 * @param theNewPassword the user's new password
	 */
	void setPassword(User<ID> theUser, char[] theNewPassword)
		throws ResourceNotFoundException, IllegalPasswordException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * If theEnable is true, user may authenticate, otherwise, user is not allowed to authenticate. This does not effect
	 * any authorization policies.
	 *
	 * @param theUser the user
	 * @param theEnable if the user should be enabled or disabled
	 */
	void setUserEnabled(User<ID> theUser, boolean theEnable)
		throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Super users have runtime super user access, which means that when checking permissions, they always have access to
	 * any (runtime) object.
	 *
	 * @param theUser the user
	 * @param theSuperUser the superuser state for the user
	 */
	void setSuperuser(User<ID> theUser, boolean theSuperUser)
		throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Load all persistence managers.
	 */
	void loadPersistenceManagers() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes ALL security information from the system. There is no means to recover once clear is called.  This is only
	 * intended for administrative use by an appropriately privileged user and designed for the case where there is no other
	 * way to retrieve access to the system.
	 */
	void clear() throws PersistenceManagerException, DrasatorSecurityException;
}
