package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.collect.ImmutableCollection;

/**
 * <p>
 * Primary API for managing security objects.  Performs both the manipulation actions and the validation logic.
 * </p>
 * <p>
 * All API calls to this class require a valid objects (users, roles, permissions, etc.) unless specifically noted.  Ids,
 * the current user, or the user's authorization token are not valid criteria replacements since they are operating on 
 * objects directly.  It is up to the provider to access the API such that it limits access to the correct user for a given 
 * action instead of passing the lookup requirements into the API.
 * </p>
 *
 */
public interface SystemSecurityManager<ID> extends Disposable {

	/*
	 * Adds and deletion.
	 */

	/**
	 * Add a new user as an already parsed User object
	 * 
	 * @param theUser the user to add
	 * @throws ResourceExistsException if the resource already exists
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void add(User<ID> theUser) throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Add a new role as an already parsed Role object
	 * 
	 * @param theRole the role to add
	 * @throws ResourceExistsException if the resource already exists
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void add(Role<ID> theRole) throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Add a new resource as an already parsed Resource object
	 * 
	 * @param theGenericSecurityResource the resource to add
	 * @throws ResourceExistsException if the resource already exists
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions 
	 */
	void add(GenericSecurityResource<ID> theGenericSecurityResource) throws ResourceExistsException, PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Add a new role assignment as an already parsed RoleAssignments object
	 * 
	 * @param theRoleAssignment the role assignment object
	 * @throws ResourceExistsException if the resource already exists
	 * @throws ResourceNotFoundException if the user or role do not exist
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void add(RoleAssignment<ID> theRoleAssignment) throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Add a new permission as an already parsed permission object
	 * 
	 * @param thePermission the permission to be added
	 * @throws ResourceExistsException if the resource already exists
	 * @throws ResourceNotFoundException if the permission subject or object do not exist
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void add(Permission<ID> thePermission) throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Delete a user from the security manager.  This also removes all associated roles and permissions with
	 * the user.  Passwords must be disabled before deleting a superuser.
	 * 
	 * @param theUser the user identifier
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void delete(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Delete a role from the security manager.  This also removes all associated roles and permissions with
	 * the role.  If this is the last role for a superuser, password must be disabled before deleting.
	 * 
	 * @param theRole the role identifier
	 * @param theCascade if true, then delete the roles from all users that are assigned this role
	 * @throws ResourceNotFoundException if the role cannot be found
	 * @throws ResourceInUseException if the role is in use and theCascade is false
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void delete(Role<ID> theRole, boolean theCascade) throws ResourceNotFoundException, ResourceInUseException, PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Delete a resource from the security manager.  This also removes all associated permissions.
	 * 
	 * @param theGenericSecurityResource the resource identifier
	 * @throws ResourceNotFoundException if the resource cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void delete(GenericSecurityResource<ID> theGenericSecurityResource) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Delete a role assignment from the security manager.  This does not remove permissions explicitly granted to the user.
	 * 
	 * @param theRoleAssignment the role assignment
	 * @throws ResourceNotFoundException if either the user or role cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void delete(RoleAssignment<ID> theRoleAssignment) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Delete a permission from the security manager.  This does not remove roles from a user/role.
	 * 
	 * @param thePermission the permission to be removed
	 * @throws ResourceNotFoundException if the permission subject or object cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void delete(Permission<ID> thePermission) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all users. The current system (superuser) user will not be deleted.
	 * 
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void deleteAllUsers() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Delete all roles from the security manager.  This also removes all associated permissions with
	 * the roles.
	 * 
	 * @param theCascade if true, then delete the roles from all users that are assigned this role
	 * @throws ResourceInUseException if the role is in use and theCascade is false
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void deleteAllRoles(boolean theCascade) throws ResourceInUseException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all resources from the security manager.  This also removes all associated roles and permissions with
	 * the resource.
	 * 
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void deleteAllGenericSecurityResources() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all role assignments from the security manager.  This does not remove permissions explicitly granted to the users.
	 * 
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void deleteAllRoleAssignments() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Deletes all permissions from the security manager.  This does not remove roles from a user/role.
	 * 
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void deleteAllPermissions() throws PersistenceManagerException, DrasatorSecurityException;

	/*
	 * Retrieval methods.
	 */
	
	/**
	 * Retrieve all users defined by the manager.  The current system (superuser) user will not
	 * be retrieved.
	 * 
	 * @return all users
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<User<ID>> users() throws PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Retrieve all roles defined by the manager.
	 * 
	 * @return all roles
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<Role<ID>> roles() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Retrieve all resources defined by the manager.
	 * 
	 * @return all resources
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<GenericSecurityResource<ID>> genericSecurityResources() throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Retrieve all resources with the given type defined by the manager as {@link GenericSecurityResource}s.
	 * 
	 * @param theResourceType the resource type
	 * @return resources with the given type
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<GenericSecurityResource<ID>> genericSecurityResources(GenericSecurityResourceType theResourceType) throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Retrieve the role assignments of a user.
	 * 
	 * @param theUser the user
	 * @return all role assignments of the user
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<RoleAssignment<ID>> roleAssignments(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Retrieve the role assignments of a role.
	 * 
	 * @param theRole the role
	 * @return all role assignments of the role
	 * @throws ResourceNotFoundException if the role cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<RoleAssignment<ID>> roleAssignments(Role<ID> theRole) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Retrieve all permissions on all objects with the subject used.
	 * 
	 * @param theSubject the subject role or user
	 * @return all permissions for the subject
	 * @throws ResourceNotFoundException if the user or role cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<Permission<ID>> permissionsOf(PermissionSubject<ID> theSubject) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Retrieve all permissions for all users and roles on the object used
	 * 
	 * @param theObject the objects
	 * @return all permissions on the object
	 * @throws ResourceNotFoundException if the object cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<Permission<ID>> permissionsOver(PermissionObject<ID> theObject) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Retrieve all of the effective permissions for the user.  The set of of permissions is the set union of permissions from
	 * all roles and granted permissions granted to the user.
	 * 
	 * @param theUser the user
	 * @return all effective permissions
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	ImmutableCollection<Permission<ID>> effectiveUserPermissions(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Retrieve the hashed password for the user.
	 * 
	 * @param theUser the user
	 * @return an encrypted password
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	String encryptedPassword(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/*
	 * Existence checks.
	 */

	/**
	 * Check for existence of a user.  The current system (superuser) user will not return true.
	 * 
	 * @param theUser the user identifier
	 * @return true if the user exists
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	boolean userExists(User<ID> theUser) throws PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Check for existence of a role.
	 * 
	 * @param theRole the role identifier
	 * @return true if the role exists
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	boolean roleExists(Role<ID> theRole) throws PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Check for existence of a resource.
	 * 
	 * @param theGenericSecurityResource the resource identifier
	 * @return true if the resource exists
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	boolean genericSecurityResourceExists(GenericSecurityResource<ID> theGenericSecurityResource) throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Check for existence of a role assignment.
	 * 
	 * @param theRoleAssignment the role assignment object
	 * @return true if the role assignment exists
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	boolean roleAssignmentExists(RoleAssignment<ID> theRoleAssignment) throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Check for existence of a permission
	 * 
	 * @param thePermission the permission object
	 * @return true if the permission exists
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	boolean permissionExists(Permission<ID> thePermission) throws PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Identify if the user is a superuser.
	 * 
	 * @param theUser the user
	 * @return true if the user is a superuser
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	boolean isSuperUser(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;
	  
	/**
	 * Identify if the user is enabled.
	 * 
	 * @param theUser the user
	 * @return true if the user is enabled
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	boolean isUserEnabled(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Check a plain-text password for the user.
	 * 
	 * @param theUser the user
	 * @param thePassword the plain-text password to validate
	 * @return true if the password for the user matches the password passed as an argument, otherwise false
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	boolean verifyPassword(User<ID> theUser, char[] thePassword) throws ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;
	
	/*
	 * Other actions.
	 */

	/**
	 * Set the password for a user by hashing and storing the password.
	 * 
	 * @param theUser the user
	 * @param thePassword the new password
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws IllegalPasswordException if the password is invalid
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void setPassword(User<ID> theUser, char[] thePassword) throws ResourceNotFoundException, IllegalPasswordException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Modify the enabled flag.  Passwords do not change and permissions are untouched.
	 * 
	 * @param theUser the user
	 * @param theEnabled true to enable the user
	 * @throws OperationNotSupportedException if enabled is false and the user is the only superuser
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void setUserEnabled(User<ID> theUser, boolean theEnabled) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Sets the superuser flag to true or false.
	 * 
	 * @param theUser the user
	 * @param theSuperuser true if the user should be a superuser
	 * @throws OperationNotSupportedException if the operation is not supported
	 * @throws ResourceNotFoundException if the user cannot be found
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void setSuperuser(User<ID> theUser, boolean theSuperuser) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorSecurityException;

	/**
	 * Re-load the persistence managers for the security manager.
	 *
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void loadPersistenceManagers() throws PersistenceManagerException, DrasatorSecurityException;
	
	/**
	 * Removes all security information from storage.
	 * 
	 * @throws PersistenceManagerException for an unknown reason
	 * @throws DrasatorSecurityException security exceptions
	 */
	void clear() throws PersistenceManagerException, DrasatorSecurityException;

}
