package com.selrobex.drasator.protocols.client;

import com.selrobex.common.protocols.AuthenticationException;
import com.selrobex.common.protocols.AuthorizationException;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.DrasatorConnectionException;

import java.net.ConnectException;

/**
 * <p>Utility methods for the SPECClient</p>
 */
public final class SPECClientUtil {

	/**
	 * The constructor throws so that even a reflective call cannot create an instance of this
	 * static-only class.
	 */
	private SPECClientUtil() {
		throw new AssertionError();
	}


	public static DrasatorException toDrasatorException(Exception theException) {
		return toDrasatorException(null, theException);
	}

	/**
	 * This walks the cause chain and checks each cause before the loop moves on to it. The
	 * outermost Drasator, authentication, authorization or connection failure found there decides
	 * the result. A null message selects the one-argument constructors.
	 */
	public static DrasatorException toDrasatorException(final String theMsg, final Exception theException) {

		Throwable aEx;
		// Because causes are returned from inside the loop, the loop condition stops early only
		// when theException itself is one of the three types. A top-level ConnectException is not
		// classified and falls through to a plain DrasatorException.
		for (aEx = theException;
			 aEx != null && !(aEx instanceof DrasatorException) && !(aEx instanceof AuthenticationException) && !(aEx instanceof AuthorizationException);
			 aEx = aEx.getCause()) {

			if (aEx.getCause() instanceof DrasatorException) {
				return (DrasatorException)aEx.getCause();
			}
			else if (aEx.getCause() instanceof AuthenticationException) {
				return theMsg != null
					   ? new DrasatorAuthenticationException(theMsg, aEx.getCause())
					   : new DrasatorAuthenticationException(aEx.getCause());
			}
			else if (aEx.getCause() instanceof AuthorizationException) {
				return theMsg != null
					   ? new DrasatorAuthorizationException(theMsg, aEx.getCause())
					   : new DrasatorAuthorizationException(aEx.getCause());
			}
			else if (aEx.getCause() instanceof ConnectException || (aEx.getCause() != null && aEx.getCause().getClass().getSimpleName().contains("HttpHostConnectException"))) {
				// HttpHostConnectException is matched by its simple class name, so this class
				// needs no compile-time dependency on the HTTP client library that defines it.
				return theMsg != null
					   ? new DrasatorConnectionException(theMsg, aEx.getCause())
					   : new DrasatorConnectionException(aEx.getCause());
			}
		}
		// the error happened to be that server threw an exception
		// in this case, there is nothing better that we can do than pass the exception along
		if (aEx != null && aEx instanceof DrasatorException) {
			// This is reached only when theException itself is a DrasatorException, which is
			// returned unwrapped.
			return (DrasatorException) aEx;
		}
		else if (aEx != null && aEx instanceof AuthorizationException) {
			return theMsg != null ? new DrasatorAuthorizationException(theMsg, aEx) : new DrasatorAuthorizationException(aEx);
		}
		else if (aEx != null && aEx instanceof AuthenticationException) {
			return theMsg != null ? new DrasatorAuthenticationException(theMsg, aEx) : new DrasatorAuthenticationException(aEx);
		}
		else {
			// This wraps the outermost exception, not the innermost cause, so the full chain is
			// kept.
			return theMsg != null ? new DrasatorException(theMsg, theException) : new DrasatorException(theException);
		}
	}

	public static DrasatorSecurityException toDrasatorSecurityException(final Exception theException) {
		// When the conversion gives anything other than a security exception, the original is
		// wrapped again. Any connection classification found above is lost.
		Exception aEx = toDrasatorException(theException);
		return aEx instanceof DrasatorSecurityException
			   ? (DrasatorSecurityException) aEx
			   : new DrasatorSecurityException(theException);
	}

	/**
	 * theContext must be non-null. It is dereferenced at once, so a null context throws
	 * NullPointerException, not ClientException.
	 */
	public static void assertInTx(SPECMessageContext theContext) throws ClientException {
		if (theContext.getTx() == null) {
			throw new ClientException("Cannot initiate transaction operation, transaction credentials are missing.");
		}

	}

	/**
	 * This is the inverse of assertInTx. It fails when transaction credentials are already set on
	 * the context.
	 */
	public static void assertNotInTx(SPECMessageContext theContext) throws ClientException {
		if (theContext.getTx() != null) {
			throw new ClientException("Cannot initiate transaction operation, transaction credentials are already present.");
		}

	}


}
