package com.selrobex.common.protocols.client;

/**
 * <p>Exception thrown by the server when there is a problem creating the client</p>
 *
 */
@SuppressWarnings("serial")
public class ClientException extends Exception {

	/**
	 * Create a new ClientException with the specified message
	 *
	 * @param theMessage the message to generate the exception.
	 */
	public ClientException(String theMessage) {
		super(theMessage);
	}

	/**
	 * Create a new ClientException from the specified {@link Throwable} with a provided message</p>
	 *
	 * @param theMessage the message to generate the exception
	 * @param theCause   the specific exception
	 */
	public ClientException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * Create a new ClientException from the specified {@link Throwable}.</p>
	 *
	 * @param theCause the cause of the exception
	 */
	public ClientException(Throwable theCause) {
		// Falls back to the cause's toString when its message is null, so this exception always
		// carries a message; a bare NullPointerException yields its class name.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
