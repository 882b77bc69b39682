package com.selrobex.drasator.security;

/**
 * DrasatorSecurityManager
 * <p>
 * A security manager for users, roles and their permissions.
 */
public interface DrasatorSecurityManager extends UserManager, RoleManager, PermissionManager {
    /**
     * Creates a resource with the given name.
     *
     * @param theType the resource type
     * @param theName the resource name
     * @throws ResourceExistsException        if the resource already exists
     * @throws DrasatorAuthorizationException  if the caller is not authorized to take this action
     * @throws DrasatorSecurityException       if there is an error.
     */
    void addGenericSecurityResource(GenericSecurityResourceType theType, final String theName)
            throws ResourceExistsException, DrasatorAuthorizationException, DrasatorSecurityException;

    /**
     * Deletes an existing resource with the given name.
     *
     * @param theType                 the resource type
     * @param theName                 the resource name
     * @throws ResourceNotFoundException      if the resource does not exist
     * @throws DrasatorAuthorizationException  if the caller is not authorized to take this action
     * @throws DrasatorSecurityException       if there is an error.
     */
    void deleteGenericSecurityResource(GenericSecurityResourceType theType, final String theName)
            throws ResourceNotFoundException, DrasatorAuthorizationException, DrasatorSecurityException;
}
