/*
 * Converts client-side exceptions into Drasator exceptions by walking the cause chain, and checks
 * transaction state on a message context. toDrasatorSecurityException builds on
 * toDrasatorException. The two transaction checks are separate guards, each meant to run before a
 * transaction operation.
 */
package com.selrobex.drasator.protocols.client;

import com.selrobex.common.base.Preconditions2;
import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;

public final class SPECClientUtil {

	/**
	 * Throwing from the private constructor makes even reflective instantiation fail, so the class
	 * can only be used through its static methods.
	 */
	private SPECClientUtil() {
		throw new AssertionError();
	}

	public static DrasatorException toDrasatorException(Exception theException) {
		return toDrasatorException(null, theException);
	}

	/**
	 * Only the first match along the cause chain counts. A DrasatorException is returned unchanged.
	 * An authentication or authorization exception is wrapped in its Drasator security counterpart,
	 * carrying theMsg when it is non-null.
	 */
	public static DrasatorException toDrasatorException(String theMsg, Exception theException) {
		// check if any of the causes are a drasator exception
		Throwable e = theException;

		// The loop stops on the first link that is itself a match; otherwise it inspects that
		// link's cause. Example: for ClientException -> IOException -> AuthenticationException,
		// the match is found while e is the IOException, and a DrasatorAuthenticationException
		// wrapping the AuthenticationException is returned.
		while (e != null && !(e instanceof DrasatorException) && !(e instanceof AuthenticationException) && !(e instanceof AuthorizationException)) {
			if (e.getCause() instanceof DrasatorException) {
				// the first drasator exception found in the cause chain is returned, whether or not it's the root cause
				return (DrasatorException)e.getCause();
			}
			else if (e.getCause() instanceof AuthenticationException) {
				return theMsg != null ? new DrasatorAuthenticationException(theMsg, e.getCause()) : new DrasatorAuthenticationException(e.getCause());
			}
			else if (e.getCause() instanceof AuthorizationException) {
				return theMsg != null ? new DrasatorAuthorizationException(theMsg, e.getCause()) : new DrasatorAuthorizationException(e.getCause());
			}

			e = e.getCause();
		}

		// Reached when the top exception itself matched, or when the chain ran out and e is null.
		if (e != null && e instanceof DrasatorException) {
			return (DrasatorException) e;
		}
		else if (e != null && e instanceof AuthorizationException) {
			return theMsg != null ? new DrasatorAuthorizationException(theMsg, e) : new DrasatorAuthorizationException(e);
		}
		else if (e != null && e instanceof AuthenticationException) {
			return theMsg != null ? new DrasatorAuthenticationException(theMsg, e) : new DrasatorAuthenticationException(e);
		}

		// With no match, the wrapper takes the original top-level exception, not e, which is null
		// at this point.
		return theMsg != null ? new DrasatorException(theMsg, theException) : new DrasatorException(theException);
	}

	public static DrasatorSecurityException toDrasatorSecurityException(Exception theException) {
		Exception aEx = toDrasatorException(theException);
		// A non-security DrasatorException found in the chain is not returned as itself; the new
		// wrapper takes the original exception, which still holds it as a cause.
		if (aEx instanceof DrasatorSecurityException) {
			return (DrasatorSecurityException)aEx;
		}

		return new DrasatorSecurityException(theException);
	}

	public static void assertInTx(SPECMessageContext theContext) throws ClientException {
		// A null theContext fails with a NullPointerException from getTx() before the check runs.
		Preconditions2.check(theContext.getTx() != null, ClientException.class, "Cannot initiate transaction operation, transaction credentials are missing.");
	}

	public static void assertNotInTx(SPECMessageContext theContext) throws ClientException {
		Preconditions2.check(theContext.getTx() == null, ClientException.class, "Cannot initiate transaction operation, transaction credentials are already present.");
	}

}
