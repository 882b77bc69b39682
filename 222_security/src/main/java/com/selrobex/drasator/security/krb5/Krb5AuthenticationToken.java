package com.selrobex.drasator.security.krb5;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * <p>The authentication token of a user who proved its identity through Kerberos (a GSS context the server
 * accepted): it carries the Kerberos principal and the Drasator user name it maps to, and no credential, since the
 * Kerberos exchange already checked it.</p>
 */
public final class Krb5AuthenticationToken implements AuthenticationToken {

	private static final long serialVersionUID = 1L;

	/**
	 * The name of the Kerberos principal, e.g. {@code alice@EXAMPLE.COM}
	 */
	private final String mGssName;

	/**
	 * The Drasator user name the principal maps to
	 */
	private final String mUsername;

	public Krb5AuthenticationToken(final String theGssName, final String theUsername) {
		mGssName = Preconditions.checkNotNull(theGssName);
		mUsername = Preconditions.checkNotNull(theUsername);
	}

	/**
	 * @return the Kerberos principal's name
	 */
	public String getGssName() {
		return mGssName;
	}

	/**
	 * @return the Drasator user name
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * The principal is the Drasator user name the realms look the user up by.
	 */
	@Override
	public Object getPrincipal() {
		return mUsername;
	}

	/**
	 * Kerberos tokens carry no credential: the GSS exchange authenticated the principal.
	 */
	@Override
	public Object getCredentials() {
		return null;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("gss", mGssName).add("user", mUsername).toString();
	}
}
