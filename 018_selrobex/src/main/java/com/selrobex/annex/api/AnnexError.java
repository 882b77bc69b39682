package com.selrobex.annex.api;

/**
 * <p>Represents an error which occurred during annex processing.</p>
 */
public final class AnnexError extends Exception {

	/**
	 * The type of error
	 */
	private ErrorType mType;

	public AnnexError(final Throwable theCause, final ErrorType theType) {
		super(theCause);
		mType = theType;
	}

	public AnnexError(final String theMessage, final ErrorType theType) {
		super(theMessage);
		mType = theType;
	}

	/**
	 * With no message, the text is the constant's name, e.g. "NOT_FOUND", because ErrorType does
	 * not override toString.
	 */
	public AnnexError(final ErrorType theType) {
		super(theType.toString());
		mType = theType;
	}

	public ErrorType getType() {
		return mType;
	}

	/**
	 * Types of errors which could occur
	 */
	public enum ErrorType {
		/**
		 * Each type carries the HTTP status code it is reported with.
		 */
		SERVER_ERROR(500), NOT_FOUND(404), BAD_REQUEST(400), FORBIDDEN(403);

		private final int mStatusCode;

		ErrorType(int theValue) {
			mStatusCode = theValue;
		}

		public int getStatusCode() {
			return mStatusCode;
		}
	}
}
