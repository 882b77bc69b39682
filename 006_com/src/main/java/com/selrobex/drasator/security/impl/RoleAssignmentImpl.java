/*
 * Holds an immutable link from a user to a role, stored as a ROLE_ASSIGNMENT core resource whose
 * id combines both ids.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.index.SecurityConstantsVocabulary;

import org.openrdf.model.URI;

final class RoleAssignmentImpl extends AbstractResourceImpl implements RoleAssignment<URI> {

	private final User<URI> mUser;

	private final Role<URI> mRole;

    RoleAssignmentImpl(final User<URI> theUser,
	                          final Role<URI> theRole) {
		super(CoreResourceType.ROLE_ASSIGNMENT,
		      SecurityConstantsVocabulary.ontology().ROLE_ASSIGNMENT.stringValue(),
              theUser.id() + "-" + theRole.id());
		mUser = theUser;
		mRole = theRole;
	}

	@Override
	public User<URI> user() {
		return mUser;
	}

	@Override
	public Role<URI> role() {
		return mRole;
	}

}
