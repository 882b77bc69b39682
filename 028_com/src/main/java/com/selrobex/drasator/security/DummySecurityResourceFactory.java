/*
 * Resource factory in which every method, the wildcard methods included, returns null. No user,
 * role, role assignment, permission or resource object is created, so callers must check results
 * before dereferencing them.
 */
package com.selrobex.drasator.security;

import com.google.inject.Singleton;

@Singleton
public final class DummySecurityResourceFactory implements SecurityResourceFactory {

	@Override
	public User createUser(String theUsername) {
		return null;
	}

	@Override
	public User createUser(String theUsername, boolean theEnabled, boolean theSuper) {
		return null;
	}

	@Override
	public Role createRole(String theRolename) {
		return null;
	}

	@Override
	public RoleAssignment createRoleAssignment(User theUser, Role theRole) {
		return null;
	}

	@Override
	public PermissionResource createPermission(PermissionSubject theSubject,
			ActionType theActionType, PermissionObject theObject) {
		return null;
	}

	@Override
	public PermissionObject createResource(SecurityResourceType theType,
			String theName) {
		return null;
	}

	/**
	 * The wildcard methods return null like the rest, so a null result here cannot be told apart
	 * from any other and does not stand for a match-all subject.
	 */
	@Override
	public User wildcardUser() {
		return null;
	}

	@Override
	public Role wildcardRole() {
		return null;
	}

	public PermissionObject wildcardTypedResource(SecurityResourceType theType) {
		return null;
	}

	public PermissionObject wildcard() {
		return null;
	}

}
