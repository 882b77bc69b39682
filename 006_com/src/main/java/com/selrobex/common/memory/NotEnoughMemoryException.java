package com.selrobex.common.memory;

/**
 * <p>
 * Exception indicating that a allocation request cannot be fulfilled
 * due to size constraints.
 * </p>
 */
public final class NotEnoughMemoryException extends RuntimeException {
	/**
	 * Create a exception with the given msg.
	 *
	 * @param theMessage the exception msg
	 */
	public NotEnoughMemoryException(final String theMessage) {
		// A plain Exception is attached as the cause, so getCause() is never null from this
		// constructor.
		super(theMessage, new Exception());
	}

	/**
	 * Create the exception with a message as well as an alternate cause.
	 *
	 * @param theMessage the msg.
	 * @param theCaller  the caller.
	 */
	public NotEnoughMemoryException(final String theMessage, final Throwable theCaller) {
		super(theMessage, theCaller);
	}
}
