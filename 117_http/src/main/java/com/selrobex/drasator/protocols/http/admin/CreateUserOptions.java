package com.selrobex.drasator.protocols.http.admin;

/**
 * A user to create: {@code {"username": "alice", "superuser": false, "password": ["s", "e", "c"]}}; the password is
 * sent as an array of characters.
 */
public final class CreateUserOptions extends JsonOptionsObject {

	private String username;

	private boolean superuser;

	private char[] password;

	public String getUsername() {
		return username;
	}

	public void setUsername(final String theUsername) {
		username = theUsername;
	}

	public boolean isSuperuser() {
		return superuser;
	}

	public void setSuperuser(final boolean theSuperuser) {
		superuser = theSuperuser;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(final char[] thePassword) {
		password = thePassword;
	}
}
