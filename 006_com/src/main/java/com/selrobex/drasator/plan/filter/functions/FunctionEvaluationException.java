package com.selrobex.drasator.plan.filter.functions;

/**
 * Thrown when a function cannot be evaluated.
 *
 */
public final class FunctionEvaluationException extends Exception {
	
    /**
	 * Creates a new FunctionEvaluationException with no error message.
	 */
	public FunctionEvaluationException() {
		super();
	}

	/**
	 * Creates a new FunctionEvaluationException for the supplied message.
	 * 
	 * @param theMessage the message.
	 */
	public FunctionEvaluationException(String theMessage) {
		super(theMessage);
	}

	/**
	 * Creates a new FunctionEvaluationException for the supplied message and cause.
	 * 
	 * @param theMessage the message.
	 * @param theCause the originating an exception which caused this FunctionEvaluationException.
	 */
	public FunctionEvaluationException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}

	/**
	 * Creates a new FunctionEvaluationException for the supplied cause.
	 * 
	 * @param theCause the originating an exception which caused this FunctionEvaluationException.
	 */
	public FunctionEvaluationException(Throwable theCause) {
		// Falls back to the cause's toString when it has no message, so this exception always
		// carries text. theCause must not be null.
		super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
	}
}
