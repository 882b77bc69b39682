package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

/**
 * A low-level, direct interface to an authorization backend.
 *
 * Subclasses of this class should be thread-safe.
 *
 */
public interface AuthorizationManager extends Disposable {
	/**
	 * Add the specified role, which must not be {@code wildcard(USER)}.
	 * @param theRole The {@link Role} to create
	 * @throws ResourceExistsException If the role already exists
	 * @throws SecurityManagerException If for any reason the role cannot be created
	 */
	void add(Role theRole) throws ResourceExistsException, SecurityManagerException;

	/**
	 * Add the specified role-assignment, which must have non-null user and role.
	 * @param theRoleAssignment The {@link RoleAssignment} to create
	 * @throws ResourceExistsException If the role-assignment already exists
	 * @throws ResourceNotFoundException If the {@link RoleAssignment}'s user or role does not exist
	 * @throws SecurityManagerException If for any reason the role-assignment cannot be created
	 */
	void add(RoleAssignment theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException;

	/**
	 * Add the specified permission, which must have the following properties:
	 * <ol>
	 *   <li>non-null subject</li>
	 *   <li>opposite of non-wildcard object</li>
	 *   <li>valid action</li>
	 * </ol>
	 * @param thePermission The {@link PermissionResource} to create
	 * @throws ResourceExistsException If the permission already exists
	 * @throws ResourceNotFoundException If the {@link PermissionResource}'s subject or object does not exist
	 * @throws SecurityManagerException If for any reason the permission cannot be created
	 */
	void add(PermissionResource thePermission) throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException;

	/**
	 * Delete the specified role.
	 * @param theRole The Role to delete
	 * @throws ResourceNotFoundException If the role does not exist
	 * @throws ResourceInUseException If for any reason the role cannot be deleted
	 * @throws SecurityManagerException If for any reason the role cannot be deleted
	 */
	void delete(Role theRole) throws ResourceNotFoundException, ResourceInUseException, SecurityManagerException;

	/**
	 * Delete the specified role assignment.
	 * @param theRoleAssignment The {@link RoleAssignment} to delete
	 * @throws ResourceNotFoundException If the role assignment does not exist
	 * @throws SecurityManagerException If for any reason the role assignment cannot be deleted
	 */
	void delete(RoleAssignment theRoleAssignment) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Delete the specified permission.
	 * @param thePermission The permission to delete
	 * @throws ResourceNotFoundException If the permission does not exist
	 * @throws SecurityManagerException If for any reason the permission cannot be deleted
	 */
	void delete(PermissionResource thePermission) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Delete all the roles in the security store.  Nothing happens if there are no roles.
	 * @throws SecurityManagerException If for any reason the roles cannot be deleted.
	 */
	void deleteAllRoles() throws SecurityManagerException;

	/**
	 * Delete all the roles assignments in the security store.  Nothing happens if there are no role
	 * assignments.
	 * @throws SecurityManagerException If for any reason the role assignments cannot be deleted.
	 */
	void deleteAllRoleAssignments() throws SecurityManagerException;

	/**
	 * Delete all the permissions in the security store.  Nothing happens if there are no permissions.
	 * @throws SecurityManagerException If for any reason the permissions cannot be deleted.
	 */
	void deleteAllPermissions() throws SecurityManagerException;

	/**
	 * Delete all the role assignments of the specified user.  Even if there are no role assignments,
	 * the method will still succeed.
	 * @param theUser The {@link User} whose role assignments will be deleted.
	 * @throws SecurityManagerException If for any reason the role assignments cannot be deleted.
	 * @throws ResourceNotFoundException If the user does not exist.
	 */
	void deleteRoleAssignments(User theUser) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Delete all the role assignments that refer to the specified role.  Even if there are no role
	 * assignments, the method will still succeed.
	 * @param theRole The {@link Role} whose role assignments will be deleted.
	 * @throws SecurityManagerException If for any reason the role assignments cannot be deleted.
	 * @throws ResourceNotFoundException If the role does not exist.
	 */
	void deleteRoleAssignments(Role theRole) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Delete all the role assignments specified in the given list.
	 * @param theRoleAssignments The collection specifying the role assignments to delete.
	 * @throws SecurityManagerException If for any reason any of the role assignments cannot be deleted.
	 * @throws ResourceNotFoundException If any of the role assignments does not exist.
	 */
	void deleteRoleAssignments(Iterable<RoleAssignment> theRoleAssignments) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Delete all the permissions specified in the given list.
	 * @param thePermissions The collection specifying the permissions to delete.
	 * @throws SecurityManagerException If for any reason any of the permissions cannot be deleted.
	 * @throws ResourceNotFoundException If any of the permissions does not exist.
	 */
	void deletePermissions(Iterable<PermissionResource> thePermissions) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Delete all the permissions that refer to the given object.  Even if there are no permission for
	 * the specified object, the method will still succeed.
	 * @param theObject The {@link PermissionObject} that permissions will cease to refer to.
	 * @throws SecurityManagerException If for any reason any of the permissions cannot be deleted.
	 */
	void deletePermissions(PermissionObject theObject) throws SecurityManagerException;

	/**
	 * Clear all security resources out of the authorization manager.
	 * @throws SecurityManagerException If for any reason all security resources cannot be deleted.
	 */
	void clear() throws SecurityManagerException;

	/**
	 * Return an immutable set of all valid roles in the system.
	 * @return All the roles in the system.
	 * @throws SecurityManagerException If the list cannot be retrieved.
	 */
	ImmutableSet<Role> roles() throws SecurityManagerException;

	/**
	 * Gets all role assignments belonging to the given user. An empty set indicates no assignments.
	 * @param theUser A {@link User}
	 * @return the users' role assignments
	 * @throws ResourceNotFoundException If the user does not exist.
	 */
	ImmutableSet<RoleAssignment> roleAssignments(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Gets all role assignments belonging to the given role. An empty set indicates no assignments.
	 * @param theRole A {@link Role}
	 * @return the role's assignments
	 * @throws ResourceNotFoundException If the role does not exist.
	 */
	ImmutableSet<RoleAssignment> roleAssignments(Role theRole) throws ResourceNotFoundException, SecurityManagerException;

    /**
     * Gets all role assignments in the system.  The empty set indicates there
     * are no role assignments in the system.
     * @return All the role assignments in the system.
     * @throws SecurityManagerException If the list cannot be retrieved.
     */
    ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException;

	/**
	 * Get all permissions of the provided PermissionSubject.  An empty set
	 * signifies no permissions.
	 * @param theSubject The {@link PermissionSubject} whose permissions are to be returned.
	 * @return All permissions of the specified {@link PermissionSubject}.
	 * @throws ResourceNotFoundException If the subject does not exist.
	 * @throws SecurityManagerException If the permissions cannot be obtained.
	 */
	ImmutableSet<PermissionResource> permissionsOf(PermissionSubject theSubject) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Get all permissions defined over the provided PermissionObject.  An empty set
	 * signifies no permissions.
	 * @param theObject The {@link PermissionObject} whose "defined over" permissions are to be returned.
	 * @return All permissions defined over the specified {@link PermissionObject}.
	 * @throws ResourceNotFoundException If the object does not exist.
	 * @throws SecurityManagerException If the permissions cannot be obtained.
	 */
	ImmutableSet<PermissionResource> permissionsOver(PermissionObject theObject) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Returns the set of permissions in the system for a user after "transitive closure"
	 * over role assignments.  In particular, the effective permissions over a user are
	 * defined to encompass all the user's permissions and his role's permissions.  The
	 * empty set indicates no permissions.
	 * @param theUser The {@link User} whose effective permissions will be returned.
	 * @return The effective permissions for the specified user.
	 * @throws ResourceNotFoundException If the user does not exist.
	 * @throws SecurityManagerException If the permissions cannot be obtained.
	 */
	ImmutableSet<PermissionResource> effectiveUserPermissions(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * Returns true if the given role exists, false otherwise.
	 * @param theRole The role to check for existence.
	 * @return whether the given role exists.
	 * @throws SecurityManagerException If the role's existence information cannot be obtained.
	 */
	boolean roleExists(Role theRole) throws SecurityManagerException;

	/**
	 * Returns true if the given role assignment exists, false otherwise.
	 * @param theRoleAssignment The role assignment to check for existence.
	 * @return whether the given role assignment exists.
	 * @throws SecurityManagerException If the role assignment's existence information cannot be obtained.
	 */
	boolean roleAssignmentExists(RoleAssignment theRoleAssignment) throws SecurityManagerException;

	/**
	 * Returns true if the given permission exists, false otherwise.
	 * @param thePermission The permission to check for existence.
	 * @return whether the given permission exists.
	 * @throws SecurityManagerException If the permission's existence information cannot be obtained.
	 */
	boolean permissionExists(PermissionResource thePermission) throws SecurityManagerException;

	/**
	 * Returns the immutable collection of permissions in the system.  Note that the returned
	 * collection may not support duplicates (i.e. it is a set).
	 * @return the permissions in the system
	 * @throws SecurityManagerException If the system permissions could not be obtained.
	 */
	ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException;

	/**
	 * Add the specified generic security resource, which must not be {@code wildcard(USER)}.
	 *
	 * @param theResource security resource to add
	 * @throws SecurityManagerException if {@code theResource} cannot be added by the security manager
	 * @throws ResourceExistsException if {@code theResource} already exists
	 */
	void add(PermissionObject theResource) throws SecurityManagerException, ResourceExistsException;

	/**
	 * Delete the specified generic security resource.
	 *
	 * @param theResource security resource to delete
	 * @throws ResourceNotFoundException if {@code theResource} does not exist
	 * @throws SecurityManagerException if {@code theResource} cannot be deleted from the security manager
	 */
	void delete(PermissionObject theResource) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Verify whether {@code theResource} exists.
	 *
	 * @param theResource to check against
	 * @return whether {@code theResource} exists
	 * @throws SecurityManagerException if {@code theResource} cannot be found
	 */
	boolean exists(PermissionObject theResource) throws SecurityManagerException;

}
