/*
 * Administers roles by name: adding, deleting, listing them and finding the users that hold one.
 */
package com.selrobex.drasator.security;

import java.util.Collection;

public interface RoleManager {
    void addRole(String theRole) throws DrasatorSecurityException, DrasatorAuthorizationException, ResourceExistsException;

    /**
     * Both this method and SecureSystemSecurityManager.delete(Role, boolean) take a force flag and
     * declare ResourceInUseException.
     */
    void deleteRole(String theRole, boolean theForceDeleteFlag) throws DrasatorSecurityException, ResourceNotFoundException, ResourceInUseException, DrasatorAuthorizationException;

    Collection<String> getAllRoles() throws DrasatorSecurityException, DrasatorAuthorizationException;

    Collection<String> getUsersWithRole(String theRole) throws DrasatorSecurityException, DrasatorAuthorizationException, ResourceNotFoundException;
}
