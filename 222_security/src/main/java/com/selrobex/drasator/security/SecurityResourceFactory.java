package com.selrobex.drasator.security;

/**
 * A factory for creating and retrieving security resource instances.
 *
 * Subclasses of this class should be thread-safe.
 *
 *
 */
public interface SecurityResourceFactory  {

    /**
     * Implementations of this factory must be thread-safe. Each create method builds an instance
     * from names or existing resources.
     */
    User createUser(String theName);

    Role createRole(String theName);

    RoleAssignment createRoleAssignment(User theUser, Role theRole);

    /**
     * AuthorizationManager.add needs a non-null subject, so pass a real user or role, or the
     * wildcard user or role.
     */
    PermissionResource createPermission(PermissionSubject theSubject, ActionType theAction, PermissionObject theObject);

	PermissionObject createResource(SecurityResourceType theType, String theName) ;

    /**
     * Return a user used as a wildcard in a permission structure.
     *
     * @return a user used as a wildcard in a permission structure.
     */
    User wildcardUser();

    /**
     * Return a role used as a wildcard in a permission structure.
     *
     * @return a role used as a wildcard in a permission structure.
     */
    Role wildcardRole();

    /**
     * Return a resource of the given type used as a wildcard in a permission structure.
     *
     * @return a resource of the given type used as a wildcard in a permission structure.
     */
	PermissionObject wildcardTypedResource(SecurityResourceType theType);

	/**
	 * Return a generic wildcard {@link PermissionObject} used as a wildcard in a permission structure.
	 *
	 * @return a PermissionObject used as a wildcard in a permission structure.
	 */
	PermissionObject wildcard();

}
