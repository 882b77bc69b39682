/*
 * Checked exception tied to an ErrorType whose status code is numbered like an HTTP status (500,
 * 404, 400, 403). Each constructor records the type alongside a cause or message.
 */
package com.selrobex.annex.api;

/**
 * <p>Customized exception for the Annex API that will carry a status type</p>
 */
public final class AnnexException extends Exception {

	public enum ErrorType {
		SERVER_ERROR(500),
		NOT_FOUND(404),
		BAD_REQUEST(400),
		FORBIDDEN(403);
		
		private final int mStatusCode;
		
		private ErrorType(int theValue) {
			mStatusCode = theValue;
		}
		
		public int getStatusCode() {
			return mStatusCode;
		}
	}
	
	private ErrorType mType;
	
	public AnnexException(Throwable theCause, ErrorType theType) {
		super(theCause);
		mType = theType;
	}
	
	public AnnexException(String theMessage, ErrorType theType) {
		super(theMessage);
		mType = theType;
	}
	
	public AnnexException(ErrorType theType) {
		// With no message given, the constant's name, such as NOT_FOUND, becomes the message.
		super(theType.toString());
		mType = theType;
	}
	
	public ErrorType getType() {
		return mType;
	}
}
