package com.selrobex.drasator.watchdog;

import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.drasator.Kernel;

import java.rmi.server.RemoteServer;
import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The authenticator validates Drasator credentials through the kernel login.
 */
public final class DrasatorJmxAuthenticator implements JMXAuthenticator {
	private static Logger LOGGER = LoggerFactory.getLogger(DrasatorJmxAuthenticator.class);

	private final Kernel mKernel;

	public DrasatorJmxAuthenticator(Kernel theKernel) {
		mKernel = theKernel;
	}

	@Override
	public Subject authenticate(Object theCredentials) {
		// JMX clients pass credentials as a String array of username then password. Any other
		// type, fewer than two entries, or a null entry is rejected before the kernel is asked.
		if (!(theCredentials instanceof String[]) || ((String[])theCredentials).length < 2
		    || ((String[])theCredentials)[0] == null || ((String[])theCredentials)[1] == null) {
			AuthenticationException e = new AuthenticationException("No credentials were provided for watchdog access.");
			LOGGER.error("Authentication error.", e);
			throw new SecurityException(e);
		}

		String[] aCredentials = (String[]) theCredentials;
		String aUsername = aCredentials[0];
		String aPasswd = aCredentials[1];

		try {
			// getClientHost only works on an RMI call thread. Any failure here or in the login is
			// reported as invalid credentials.
			String aRemoteAddr = RemoteServer.getClientHost();

			//will throw if the username and password don't match
			mKernel.login(aRemoteAddr, aUsername, aPasswd.toCharArray());
			// The login only checks the credentials, so it is ended at once: the RMI thread, which serves the next
			// connections, keeps no subject that would let their login pass without a check.
			mKernel.logout();
		}
		catch (Exception e) {
			LOGGER.error("Authentication error.", e);
			throw new SecurityException("Invalid Credentials.", e);
		}

		// The subject holds only the username as principal and no credentials.
		return new Subject(false, Collections.singleton(new JMXPrincipal(aUsername)), Collections.EMPTY_SET, Collections.EMPTY_SET);
	}
}
