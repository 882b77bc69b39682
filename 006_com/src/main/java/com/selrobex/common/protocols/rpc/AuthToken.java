package com.selrobex.common.protocols.rpc;

/**
 * <p>Represents general authentication credentials</p>
 *
 *
 */
public final class AuthToken {

	/**
	 * The name of the user ID being authenticated
	 */
	private final String mUsername;
	/**
	 * The password to authenticate with
	 */
	private final char[] mPasswd;

	/**
	 * <p>Create a new authentication token with the provided username and password</p>
	 *
	 *
	 * @param theUsername the assigned user name
	 * @param thePasswd the assigned password
	 */
	private AuthToken(final String theUsername, final char[] thePasswd) {
		// The password array is kept as passed in, not copied, so the caller and this token share
		// it.
		mPasswd = thePasswd;
		mUsername = theUsername;
	}

	/**
	 * <p>Get the user ID for the credentials</p>
	 *
	 *
	 * @return the user ID for the credentials
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * <p>Get the password for the credentials</p>
	 *
	 *
	 * @return the password for the credentials
	 */
	public char[] getPassword() {
		return mPasswd;
	}

	/**
	 * <p>Has the token provided a username</p>
	 *
	 *
	 * @return true if the username is provided; otherwise false
	 */
	public boolean hasUsername() {
		// Only null counts as missing; an empty username still counts as provided.
		return mUsername != null;
	}

	/**
	 * <p>Check if the token has provided a password</p>
	 *
	 *
	 * @return true is the password is provided; otherwise false
	 */
	public boolean hasPassword() {
		return mPasswd != null;
	}

	/**
	 * Get a builder to create auth tokens
	 * @return the builder
	 */
	public static DefaultBuilder builder() {
		return new DefaultBuilder();
	}

	/**
	 * Unset fields stay null and build never fails, so a token may lack either credential.
	 */
	public static final class DefaultBuilder {
		private String mUsername;
		private char[] mPasswd;

		public DefaultBuilder username(final String theUser) {
			this.mUsername = theUser;
			return this;
		}

		public DefaultBuilder password(final char[] thePass) {
			this.mPasswd = thePass;
			return this;
		}

		public AuthToken build() {
			return new AuthToken(mUsername, mPasswd);
		}
	}

	/**
	 * Same result as builder().username(theUsername).password(thePasswd).build().
	 */
	public static AuthToken create(final String theUsername, final char[] thePasswd) {
		return new AuthToken(theUsername, thePasswd);
	}
}
