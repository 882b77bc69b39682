/*
 * Builds the ID-typed users, roles, generic resources, role assignments and permissions that
 * SecureSystemSecurityManager accepts. Some are built from names and some from other built
 * objects, and the factory also supplies wildcard variants.
 */
package com.selrobex.drasator.security;

public interface SecurityResourceFactory<ID> {
    User<ID> createUser(String theName);

    Role<ID> createRole(String theName);

    GenericSecurityResource<ID> createGenericSecurityResource(GenericSecurityResourceType theType, String theName);

    RoleAssignment<ID> createRoleAssignment(User<ID> theUser, Role<ID> theRole);

    Permission<ID> createPermission(PermissionSubject<ID> theSubject, ActionType theAction, PermissionObject<ID> theObject);

    NamedResource<ID> createNamedResource(SecurityResourceType theType, String theName);

    User<ID> wildcardUser();

    Role<ID> wildcardRole();

    /**
     * Takes a resource type, unlike wildcard(), which takes none.
     */
    GenericSecurityResource<ID> wildcardGenericSecurityResource(GenericSecurityResourceType theType);

    GenericSecurityResource<ID> wildcard();
}
