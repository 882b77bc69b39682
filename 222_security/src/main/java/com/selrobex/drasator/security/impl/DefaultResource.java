package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Preconditions;

/**
 * <p>Representation of a generic "resource" in the security model.</p>
 *
 */
public final class DefaultResource extends AbstractNamedResource implements PermissionObject {

	/**
	 * Create a resource with the given type and name.
	 *
	 * @param theResourceType the type
	 * @param theName the name
	 * @throws NullPointerException either argument is {@code null}
	 */
	public DefaultResource(SecurityResourceType theResourceType, String theName) {
		// The null checks run before the superclass derives the id, so a null argument fails here
		// with NullPointerException.
		super(Preconditions.checkNotNull(theResourceType), Preconditions.checkNotNull(theName));
	}

	/**
	 * Create a resource with a hierarchical name.
	 * 
	 * @param theType the resource type, cannot be null
	 * @param theName the name of the resource, cannot be null
	 * @param theNames the remaining items in the hierarchy, cannot be null
	 * @return a corresponding {@link DefaultResource} object
	 * @throws NullPointerException if any of the given arguments are null
	 */
	public static DefaultResource create(SecurityResourceType theType, String theName, String... theNames) {
		// Names are joined with a backslash: create(t, "db", "a", "b") yields the name db\a\b. A
		// null theName or theNames throws NullPointerException.
		StringBuilder aBuilder = new StringBuilder(theName);
		for (String aName : theNames) {
			aBuilder.append('\\').append(aName);
		}

		return new DefaultResource(theType, aBuilder.toString());
	}
}
