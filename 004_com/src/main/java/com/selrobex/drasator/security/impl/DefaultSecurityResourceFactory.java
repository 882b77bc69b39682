/*
 * Single-instance factory that builds the concrete user, role, generic resource, role assignment
 * and permission objects, rejecting null names and parts through checkNotNull. Wildcards are
 * ordinary resources named "*", built by the same create methods as named resources.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.User;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Default implementation of the {@link SecurityResourceFactory}.
 *
 */
public enum DefaultSecurityResourceFactory implements SecurityResourceFactory {

    Instance;

    @Override
    public User createUser(final String theUsername, final boolean theEnabled, final boolean theSuper) {
        return new UserImpl(checkNotNull(theUsername), theEnabled, theSuper);
    }

    @Override
    public Role createRole(final String theRoleName) {
        return new RoleImpl(checkNotNull(theRoleName));
    }

    @Override
    public PermissionObject createResource(final SecurityResourceType theType, final String theName) {
        // User and role types go to their own classes, so a generic resource of those types is
        // never made; every other type, including ALL, becomes a DefaultResource.
        if (theType == CoreResourceType.USER) {
            return createUser(theName);
        }
        else if (theType == CoreResourceType.ROLE) {
            return createRole(theName);
        }

        try {
            return new DefaultResource(theType, theName);
        }
        catch (ClassCastException e) {
            // A ClassCastException raised while constructing the DefaultResource is reported as an
            // IllegalArgumentException that names the type.
            throw new IllegalArgumentException("Invalid type: " + theType);
        }
    }

    @Override
    public RoleAssignment createRoleAssignment(final User theUser, final Role theRole) {
        checkNotNull(theUser);
        checkNotNull(theRole);
        return new RoleAssignmentImpl(theUser, theRole);
    }

    @Override
    public PermissionResource createPermission(final PermissionSubject theSubject, final ActionType theActionType, final PermissionObject theObject) {
        checkNotNull(theSubject);
        checkNotNull(theActionType);
        checkNotNull(theObject);

        // The permission's IRI is computed inside its constructor from the finished object, so all
        // three parts are checked before it is built.
        return new PermissionResourceImpl(theSubject, theActionType, theObject);
    }

    @Override
    public User wildcardUser() {
        return createUser("*");
    }

    @Override
    public Role wildcardRole() {
        return createRole("*");
    }

    @Override
    public PermissionObject wildcardTypedResource(SecurityResourceType theType) {
        // Passing USER or ROLE yields the wildcard user or the wildcard role, because
        // createResource dispatches on the type.
        return createResource(theType, "*");
    }

    @Override
    public PermissionObject wildcard() {
        // The catch-all object: the ALL type combined with the wildcard name.
        return createResource(CoreResourceType.ALL, "*");
    }
}
