package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.SecurityResourceType;

import org.openrdf.model.IRI;

/**
 * <p>Abstract base class for a "named" resource in the system, that is, a resource which has a user provided
 * name (as opposed to generated internally, like {@link RoleAssignment}s and {@link PermissionResource}s.</p>
 *
 */
abstract class AbstractNamedResource extends AbstractResource implements NamedResource {

	private final String mName;

	AbstractNamedResource(final SecurityResourceType theType, final String theName) {
		// The IRI is derived from type and name, so two resources with the same type and name get
		// the same id and compare equal.
		this(theType, theName, ResourceId.id(theType, theName));
	}

	AbstractNamedResource(final SecurityResourceType theType, final String theName, final IRI theURI) {
		super(theType, theURI);
		
		mName = theName;
	}

	@Override
	public String name() {
		return mName;
	}
	
	@Override
	public String toString() {
		return type().id() + ":" + mName;
	}
}
