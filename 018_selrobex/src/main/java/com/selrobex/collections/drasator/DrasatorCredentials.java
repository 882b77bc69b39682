package com.selrobex.collections.drasator;

import com.google.common.base.Preconditions;

/**
 * The user name and password used to connect to a Drasator server. The default is the server's initial
 * administrator account, unless the system properties {@code drasator.user} / {@code drasator.password} name another.
 */
public final class DrasatorCredentials {

	private static final String DEFAULT_USER = "admin";

	private static final String DEFAULT_PASSWORD = "admin";

	private final String mUsername;

	private final String mPassword;

	public DrasatorCredentials(final String theUsername, final String thePassword) {
		mUsername = Preconditions.checkNotNull(theUsername, "user name");
		mPassword = Preconditions.checkNotNull(thePassword, "password");
	}

	public static DrasatorCredentials getDefault() {
		return new DrasatorCredentials(System.getProperty("drasator.user", DEFAULT_USER),
		                               System.getProperty("drasator.password", DEFAULT_PASSWORD));
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	@Override
	public String toString() {
		// the password is not shown
		return "DrasatorCredentials[" + mUsername + "]";
	}
}
