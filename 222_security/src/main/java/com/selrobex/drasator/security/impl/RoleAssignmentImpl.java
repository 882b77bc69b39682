/*
 * Links one user to one role. Its IRI comes from ResourceId using the ROLE_ASSIGNMENT type and the
 * name "user-role", so its identity depends only on those two names.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.User;

/**
 * <p>Simple implementation of a role assignment</p>
 */
final class RoleAssignmentImpl extends AbstractResource implements RoleAssignment {

	private final User mUser;

	private final Role mRole;

	RoleAssignmentImpl(final User theUser, final Role theRole) {
		// Both arguments are read before the fields are set and must be non-null. For example,
		// user "alice" with role "reader" hashes the string "alice-reader".
		super(CoreResourceType.ROLE_ASSIGNMENT, ResourceId.id(CoreResourceType.ROLE_ASSIGNMENT, theUser.name() + "-" +
		                                                                                         theRole.name()));

		mUser = theUser;
		mRole = theRole;
	}

	@Override
	public User user() {
		return mUser;
	}

	@Override
	public Role role() {
		return mRole;
	}
}
