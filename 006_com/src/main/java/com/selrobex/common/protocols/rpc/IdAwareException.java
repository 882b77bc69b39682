package com.selrobex.common.protocols.rpc;

import java.util.UUID;

/**
 * <p>A general exception that will use the message of a thrown exception while also capturing an index to tie back to a command.</p>
 *
 *
 */
public class IdAwareException extends Exception {
	/**
	 * A unique id associated with the thrown exception
	 */
	private final UUID mId;

	/**
	 * Create an exception wrapper with the provided id
	 *
	 * @param theId the id of the exception
	 * @param theCause the exception to wrap
	 */
	public IdAwareException(final UUID theId, final Throwable theCause) {
		// Falls back to the cause's toString() when it has no message, so a bare exception still
		// yields at least its class name. theCause must be non-null.
		super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
		this.mId = theId;
	}

	/**
	 * Create an exception with the provided message and a randomly generated id
	 *
	 *
	 * @param theCause the exception message
	 */
	public IdAwareException(final String theCause) {
		super(theCause);
		// The id is random, so it ties back to no command.
		mId = UUID.randomUUID();
	}

	/**
	 * <p>Get the id associated with the exception</p>
	 *
	 *
	 * @return the id associated with the exception
	 */
	public UUID getId() {
		return mId;
	}
}
