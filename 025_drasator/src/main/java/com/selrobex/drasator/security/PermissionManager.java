/*
 * Declares string-based permission administration. Each grant or revocation, for a role or a user,
 * is named by an action, a resource type and a resource name. Reads return permissions as strings.
 */
package com.selrobex.drasator.security;

import java.util.Collection;

/**
 * Administrative methods for managing the permissions of users and roles.
 */
public interface PermissionManager {
    /**
     * theResourceType and theResource together name the target. theResourceType may be a
     * CoreResourceType or a generic type, because both implement SecurityResourceType.
     */
    void addRolePerm(String theRole, ActionType theAction, SecurityResourceType theResourceType, String theResource) throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException;

    void deleteRolePerm(String theRole, ActionType theAction, SecurityResourceType theResourceType, String theResource) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    void addUserPerm(String theUser, ActionType theAction, SecurityResourceType theResourceType, String theResource) throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException;

    void deleteUserPerm(String theUser, ActionType theAction, SecurityResourceType theResourceType, String theResource) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    /**
     * Each lookup declares ResourceNotFoundException for an unknown user or role name.
     */
    Collection<String> getUserPerms(String theUser) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    Collection<String> getEffectiveUserPerms(String theUser) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;

    Collection<String> getRolePerms(String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException;
}
