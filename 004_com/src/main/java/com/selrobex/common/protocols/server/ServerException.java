package com.selrobex.common.protocols.server;

/**
 * <p>Exception thrown by {@link Server} agents.</p>
 */
public class ServerException extends Exception {

	/**
	 * Creates a new {@link ServerException} instance.
	 *
	 * @param theMessage the error message
	 */
	public ServerException(final String theMessage) {
		super(theMessage);
	}

	/**
	 * Creates a new {@link ServerException} instance.
	 *
	 * @param theCause the cause
	 */
	public ServerException(final Throwable theCause) {
		// Some throwables have a null message, so this falls back to toString(). That keeps the
		// message non-null, with at least the cause's class name.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}

	/**
	 * Creates a new {@link ServerException} instance.
	 *
	 * @param theMessage the error message
	 * @param theCause the cause
	 */
	public ServerException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
