/*
 * Creates users, roles, role assignments, permissions and resources, plus wildcard users, roles
 * and resources.
 */
package com.selrobex.drasator.security;

import javax.annotation.concurrent.Immutable;

@Immutable
public interface SecurityResourceFactory {

	/**
	 * Short form makes an enabled user who is not a super user.
	 */
	public default User createUser(final String theUsername) {
		return createUser(theUsername, true, false);
	}

	public User createUser(String theUsername, boolean enabled, boolean theSuper);

	/**
	 * Builds through the three-argument form, then sets the enabled and super-user flags again and
	 * stores the given hash on the returned user.
	 */
	public default User createUser(final String theUsername, final boolean enabled, final boolean theSuper, final char[] theHashedPwd) {
		User aUser = createUser(theUsername, enabled, theSuper);
		aUser.setEnabled(enabled);
		aUser.setSuperUser(theSuper);
		aUser.setHashedPassword(theHashedPwd);
		return aUser;
	}

	public Role createRole(String name);

	public RoleAssignment createRoleAssignment(User user, Role role);

	public PermissionResource createPermission(PermissionSubject subject, ActionType action, PermissionObject object);

	public PermissionObject createResource(SecurityResourceType resourceType, String resource);
	
	public User wildcardUser();

	public Role wildcardRole();

	public PermissionObject wildcardTypedResource(SecurityResourceType resourceType);
	
	public PermissionObject wildcard();
}
