/*
 * Holds user names as a JSON list.
 */
package com.selrobex.drasator.protocols.http.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of user names: {@code {"users": ["admin", ...]}}.
 */
public final class UserListingOptions extends JsonOptionsObject {

	private List<String> users;

	public UserListingOptions() {
	}

	/**
	 * Copies the names into a new list, so later changes to the caller's collection do not reach
	 * the listing.
	 */
	public UserListingOptions(final Collection<String> theUsers) {
		users = new ArrayList<>(theUsers);
	}

	public List<String> getUsers() {
		return users;
	}

	public void setUsers(final List<String> theUsers) {
		users = theUsers;
	}
}
