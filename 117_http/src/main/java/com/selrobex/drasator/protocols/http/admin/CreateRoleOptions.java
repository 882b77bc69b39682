package com.selrobex.drasator.protocols.http.admin;

/**
 * The role to create or add to a user: {@code {"rolename": "reader"}}.
 */
public final class CreateRoleOptions extends JsonOptionsObject {

	private String rolename;

	public String getRolename() {
		return rolename;
	}

	public void setRolename(final String theRolename) {
		rolename = theRolename;
	}
}
