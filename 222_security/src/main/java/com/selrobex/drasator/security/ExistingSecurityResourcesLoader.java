package com.selrobex.drasator.security;

import com.google.common.collect.ImmutableCollection;

/**
 * An interface used to loader existing security resources, i.e. those
 * that currently exist before any user action at creation-time of
 * {@link SystemSecurityManager}'s base class
 */

public interface ExistingSecurityResourcesLoader {

    /**
     * Only reset declares no checked exception; load and every existing* accessor may throw
     * SecurityManagerException.
     */
    void load() throws SecurityManagerException;

    void reset();

    ImmutableCollection<User> existingUsers() throws SecurityManagerException;

    ImmutableCollection<Role> existingRoles() throws SecurityManagerException;

    ImmutableCollection<PermissionObject> existingGenericSecurityResources() throws SecurityManagerException;

    ImmutableCollection<RoleAssignment> existingRoleAssignments() throws SecurityManagerException;

    ImmutableCollection<PermissionResource> existingPermissions() throws SecurityManagerException;

}
