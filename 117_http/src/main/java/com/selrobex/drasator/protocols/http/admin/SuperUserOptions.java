package com.selrobex.drasator.protocols.http.admin;

/**
 * Whether a user is a superuser: {@code {"superuser": true}}.
 */
public final class SuperUserOptions extends JsonOptionsObject {

	private boolean superuser;

	public SuperUserOptions() {
	}

	public SuperUserOptions(final boolean theSuperuser) {
		superuser = theSuperuser;
	}

	public boolean isSuperuser() {
		return superuser;
	}

	public void setSuperuser(final boolean theSuperuser) {
		superuser = theSuperuser;
	}
}
