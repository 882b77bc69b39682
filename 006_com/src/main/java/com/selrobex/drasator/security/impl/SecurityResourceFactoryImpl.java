/*
 * Builds users, roles, generic resources, role assignments and permissions, checking arguments
 * before constructing each one. A name must be either the wildcard "*" or match an identifier
 * pattern, and the wildcard methods reuse the same creators with "*". createNamedResource picks a
 * creator by resource type, and instance() returns one lazily created shared factory.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.GenericSecurityResource;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorGenericSecurityResourceType;
import com.selrobex.drasator.security.User;
import com.google.common.base.Preconditions;

import org.openrdf.model.URI;

public final class SecurityResourceFactoryImpl implements SecurityResourceFactory<URI> {
    @Override
    public User<URI> createUser(String theUsername) {
        // A name is accepted if it is "*" or starts with a letter or underscore followed by
        // letters, digits, underscores or hyphens. "alice_2" and "_x-1" pass, while "2alice",
        // "a.b" and the empty string throw IllegalArgumentException.
        Preconditions.checkNotNull(theUsername);
        if (!theUsername.equals("*") && !theUsername.matches("[A-Za-z_]{1}[A-Za-z0-9_-]*")) {
            throw new IllegalArgumentException();
        }
        return new UserImpl(theUsername);
    }

    @Override
    public Role<URI> createRole(String theRoleName) {
        Preconditions.checkNotNull(theRoleName);
        // Same naming rule as for users: "admin-role" passes, "-admin" does not.
        if (!theRoleName.equals("*") && !theRoleName.matches("[A-Za-z_]{1}[A-Za-z0-9_-]*")) {
            throw new IllegalArgumentException();
        }
        return new RoleImpl(theRoleName);
    }

    @Override
    public GenericSecurityResource<URI> createGenericSecurityResource(GenericSecurityResourceType theResource,
                                                                      String theResourceName) {
        // Type and name are both required, and the name follows the same pattern as users and
        // roles.
        Preconditions.checkNotNull(theResource);
        Preconditions.checkNotNull(theResourceName);
        if (!theResourceName.equals("*") && !theResourceName.matches("[A-Za-z_]{1}[A-Za-z0-9_-]*")) {
            throw new IllegalArgumentException();
        }
        return new GenericSecurityResourceImpl(theResource, theResourceName);
    }

    @Override
    public NamedResource<URI> createNamedResource(SecurityResourceType theType, String theName) {
        // User and role are matched by identity. Any other type must be a
        // GenericSecurityResourceType, otherwise the failed cast becomes an
        // IllegalArgumentException. A null type survives the cast and is then rejected by the null
        // check in createGenericSecurityResource.
        if (theType == CoreResourceType.USER) {
            return createUser(theName);
        }
        if (theType == CoreResourceType.ROLE) {
            return createRole(theName);
        }
        try {
            return createGenericSecurityResource((GenericSecurityResourceType) theType, theName);
        }
        catch (ClassCastException e) {
            throw new IllegalArgumentException("Invalid type: " + theType);
        }
    }

    @Override
    public RoleAssignment<URI> createRoleAssignment(User<URI> theUser, Role<URI> theRole) {
        // Only null checks are made; nothing here checks that the user or role exist.
        Preconditions.checkNotNull(theUser);
        Preconditions.checkNotNull(theRole);
        return new RoleAssignmentImpl(theUser, theRole);
    }

    @Override
    public Permission<URI> createPermission(PermissionSubject<URI> theSubject,
                                               ActionType theActionType,
                                               PermissionObject<URI> theObject) {
        Preconditions.checkNotNull(theSubject);
        Preconditions.checkNotNull(theActionType);
        Preconditions.checkNotNull(theObject);
        return new PermissionImpl(theSubject, theActionType, theObject);
    }

    @Override
    public User<URI> wildcardUser() {
        // "*" is accepted by the explicit equality test before the pattern, which would reject it.
        return createUser("*");
    }

    @Override
    public Role<URI> wildcardRole() {
        return createRole("*");
    }

    @Override
    public GenericSecurityResource<URI> wildcardGenericSecurityResource(GenericSecurityResourceType theResource) {
        return createGenericSecurityResource(theResource,
                                             "*");
    }

    @Override
    public GenericSecurityResource<URI> wildcard() {
        // Uses the ALL generic type, whereas wildcardGenericSecurityResource takes its type from
        // the caller.
        return createGenericSecurityResource(DrasatorGenericSecurityResourceType.ALL,
                                             "*");
    }

    private static SecurityResourceFactoryImpl INSTANCE;

    /**
     * Created on the first call and returned again on later calls.
     */
    public static SecurityResourceFactoryImpl instance() {
        if (INSTANCE == null) {
            INSTANCE = new SecurityResourceFactoryImpl();
        }
        return INSTANCE;
    }
}
