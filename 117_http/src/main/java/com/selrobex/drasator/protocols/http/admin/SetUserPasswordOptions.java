package com.selrobex.drasator.protocols.http.admin;

/**
 * A user's new password: {@code {"password": "secret"}}.
 */
public final class SetUserPasswordOptions extends JsonOptionsObject {

	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(final String thePassword) {
		password = thePassword;
	}
}
