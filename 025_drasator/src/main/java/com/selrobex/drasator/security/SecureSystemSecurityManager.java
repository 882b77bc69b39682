/*
 * Object-level security store, generic over the identifier type ID. It adds, deletes and lists
 * users, roles, generic resources, role assignments and permissions, and it reads and sets user
 * flags and passwords. SecurityResourceFactory builds each of these argument types for the same
 * ID. Every method declares PersistenceManagerException beside the security exceptions, and
 * because that exception is not a DrasatorSecurityException, callers must handle both.
 */
package com.selrobex.drasator.security;

import com.google.common.collect.ImmutableCollection;

/**
 * <p>
 * This is an extension of the SystemSecurityManager functionality which also handles user passwords.
 * </p>
 */
public interface SecureSystemSecurityManager<ID> extends SystemSecurityManager<ID> {
	/**
	 * Unlike the two-argument overload, this one declares neither IllegalPasswordException nor
	 * ResourceNotFoundException.
	 */
	void add(User<ID> theUser) throws ResourceExistsException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException ;
	/**
	 * The password is passed as char[], which the caller can overwrite after use, unlike a String.
	 * IllegalPasswordException covers a rejected password.
	 */
	void add(User<ID> theUser, char[] thePassword) throws ResourceNotFoundException, ResourceExistsException, PersistenceManagerException, IllegalPasswordException, DrasatorAuthorizationException, DrasatorSecurityException;

	void add(Role<ID> theRole) throws ResourceExistsException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;

	void add(GenericSecurityResource<ID> theResource) throws ResourceExistsException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	/**
	 * Besides ResourceExistsException, this also declares ResourceNotFoundException, because an
	 * assignment refers to a user and a role; add(Permission) does the same for its subject and
	 * object.
	 */
	void add(RoleAssignment<ID> theAssignment) throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	void add(Permission<ID> thePermission) throws ResourceExistsException, ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;

	/**
	 * The only delete that declares OperationNotSupportedException, so a store may refuse to
	 * remove a user.
	 */
	void delete(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, OperationNotSupportedException, DrasatorSecurityException;
	/**
	 * The only delete that takes a flag and declares ResourceInUseException.
	 */
	void delete(Role<ID> theRole, boolean theForcedFlag) throws ResourceNotFoundException, ResourceInUseException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;

	void delete(GenericSecurityResource<ID> theResource) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	void delete(RoleAssignment<ID> theAssignment) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	void delete(Permission<ID> thePermission) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;

	/**
	 * Listings return Guava's ImmutableCollection, so callers cannot change the result.
	 */
	ImmutableCollection<User<ID>> users() throws PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	ImmutableCollection<Role<ID>> roles() throws PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;

	/**
	 * Selects generic resources of one type, for example
	 * DrasatorGenericSecurityResourceType.DATABASE.
	 */
	ImmutableCollection<GenericSecurityResource<ID>> genericSecurityResources(GenericSecurityResourceType theType) throws PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	ImmutableCollection<RoleAssignment<ID>> roleAssignments(Role<ID> theRole) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	ImmutableCollection<RoleAssignment<ID>> roleAssignments(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	/**
	 * permissionsOf takes a PermissionSubject, matching Permission.subject(), while
	 * permissionsOver takes a PermissionObject, matching Permission.object().
	 */
	ImmutableCollection<Permission<ID>> permissionsOf(PermissionSubject<ID> theSubject) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	ImmutableCollection<Permission<ID>> permissionsOver(PermissionObject<ID> theObject) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	/**
	 * Takes a User, not any subject, and no role counterpart is declared.
	 */
	ImmutableCollection<Permission<ID>> effectiveUserPermissions(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;

	boolean isSuperUser(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	boolean isUserEnabled(User<ID> theUser) throws ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;

	/**
	 * Same char[] password contract and IllegalPasswordException as add(User, char[]).
	 */
	void setPassword(User<ID> theUser, char[] thePassword) throws ResourceNotFoundException, IllegalPasswordException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	/**
	 * Both flag setters declare OperationNotSupportedException, so a store may refuse to change
	 * either flag.
	 */
	void setUserEnabled(User<ID> theUser, boolean theFlag) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
	void setSuperuser(User<ID> theUser, boolean theFlag) throws OperationNotSupportedException, ResourceNotFoundException, PersistenceManagerException, DrasatorAuthorizationException, DrasatorSecurityException;
}
