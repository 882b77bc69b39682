/*
 * A role that is simply a named resource with its type fixed to ROLE; the rest of its behaviour is
 * inherited from AbstractNamedResource.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Role;

/**
 * <p>Simple implementation of a role</p>
 */
final class RoleImpl extends AbstractNamedResource implements Role {

	RoleImpl(final String theName) {
		super(CoreResourceType.ROLE, theName);
	}
}
