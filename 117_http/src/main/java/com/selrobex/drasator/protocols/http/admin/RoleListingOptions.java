/*
 * Holds role names as a JSON list.
 */
package com.selrobex.drasator.protocols.http.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of role names: {@code {"roles": ["reader", ...]}}.
 */
public final class RoleListingOptions extends JsonOptionsObject {

	private List<String> roles;

	public RoleListingOptions() {
	}

	/**
	 * Copies the names into a new list, so later changes to the caller's collection do not reach
	 * the listing.
	 */
	public RoleListingOptions(final Collection<String> theRoles) {
		roles = new ArrayList<>(theRoles);
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(final List<String> theRoles) {
		roles = theRoles;
	}
}
