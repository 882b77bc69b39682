/*
 * Single enum-constant factory that builds the default implementations of users, roles, generic
 * resources, role assignments and permissions. createResource dispatches on the type, so user and
 * role types yield UserImpl and RoleImpl rather than a DefaultResource. The wildcard methods reuse
 * these creators with the name "*".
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
import com.google.common.base.Preconditions;

/**
 * <p>Factory for the default security resources instances.</p>
 * 
 *
 */
public enum DefaultSecurityResourceFactory implements SecurityResourceFactory {

	Instance;

	/**
	 * Hidden constructor. Use {@link #Instance}.
	 */
	private DefaultSecurityResourceFactory() {
	}

	@Override
	public User createUser(final String theUsername) {
		return new UserImpl(Preconditions.checkNotNull(theUsername));
	}

	@Override
	public Role createRole(final String theRoleName) {
		return new RoleImpl(Preconditions.checkNotNull(theRoleName));
	}

	@Override
	public PermissionObject createResource(final SecurityResourceType theType, final String theName) {

		// Types are matched by identity against the core constants. A null type matches neither
		// and reaches DefaultResource, whose constructor throws NullPointerException.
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
			throw new IllegalArgumentException("Invalid type: " + theType);
		}
	}

	@Override
	public RoleAssignment createRoleAssignment(final User theUser, final Role theRole) {
		// Null arguments throw NullPointerException here, before any implementation object is
		// built.
		Preconditions.checkNotNull(theUser);
		Preconditions.checkNotNull(theRole);
		
		return new RoleAssignmentImpl(theUser, theRole);
	}

	@Override
	public PermissionResource createPermission(final PermissionSubject theSubject,
	                                   final ActionType theActionType,
	                                   final PermissionObject theObject) {
		Preconditions.checkNotNull(theSubject);
		Preconditions.checkNotNull(theActionType);
		Preconditions.checkNotNull(theObject);
		
		return new PermissionResourceImpl(theSubject, theActionType, theObject);
	}

	@Override
	public User wildcardUser() {
		// The wildcard user is a user named "*", so it goes through the same null check and
		// construction as any other name.
		return createUser("*");
	}

	@Override
	public Role wildcardRole() {
		return createRole("*");
	}

	@Override
	public PermissionObject wildcardTypedResource(SecurityResourceType theType) {
		return createResource(theType, "*");
	}

	@Override
	public PermissionObject wildcard() {
		// ALL is neither USER nor ROLE, so this yields a DefaultResource of type ALL named "*".
		return createResource(CoreResourceType.ALL, "*");
	}
}
