/*
 * Checks JMX connection credentials against the Kernel's login and turns them into a JMX Subject.
 * authenticate expects a String array of username and password, logs the caller's RMI host in
 * through the Kernel, logs out again at once, and returns a Subject holding only the username. Any
 * failure ends in a SecurityException.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.security.DrasatorAuthenticationException;

import java.rmi.server.RemoteServer;
import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JMX Authenticator that uses the login provider within the Kernel class to validate the
 * user/password credentials.
 */
final class DrasatorJmxAuthenticator implements JMXAuthenticator {

	private static Logger LOGGER = LoggerFactory.getLogger(DrasatorJmxAuthenticator.class);

	private final Kernel mKernel;

	public DrasatorJmxAuthenticator(final Kernel theKernel) {
		mKernel = theKernel;
	}

	/**
	 * Validate the user/password credentials.
	 */
	@Override
	public Subject authenticate(final Object theCredentials) {
		// A null value or an array with fewer than two entries is rejected before indexing, so an
		// array of just a username never reaches the password lookup.
		if (theCredentials == null || ((String[]) theCredentials).length < 2) {
			final DrasatorAuthenticationException e = new DrasatorAuthenticationException("No credentials were provided for watchdog access.");
			LOGGER.error("Authentication error.", e);
			throw new SecurityException(e);
		}

		final String[] aCredentials = (String[]) theCredentials;
		final String aUsername = aCredentials[0];
		final String aPasswd = aCredentials[1];

		try {
			// The RMI client host is read here and passed to the Kernel login, which places the
			// client's address in the same try block.
			final String aRemoteAddr = RemoteServer.getClientHost();
			mKernel.login(aRemoteAddr, aUsername, aPasswd.toCharArray());
			// The Kernel session is opened only to prove the credentials are accepted and is
			// closed straight away, so no login state outlives this call.
			mKernel.logout();
		}

		// any failure during authentication is reported as a security error
		catch (Exception e) {
			LOGGER.error("Authentication error.", e);
			throw new SecurityException("Invalid Credentials.", e);
		}

		// The Subject is writable and carries one JMXPrincipal for the username, with no
		// credentials attached.
		return new Subject(false, Collections.singleton(new JMXPrincipal(aUsername)), Collections.EMPTY_SET, Collections.EMPTY_SET);
	}

}
