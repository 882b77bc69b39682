package com.selrobex.drasator.plan.filter;

/**
 * <p>Exception used to indicate that a {@link com.selrobex.drasator.plan.filter.Expression} did not successfully evaluate</p>
 *
 */
public final class ExpressionEvaluationException extends Exception {

	/**
	 * Set to true only by the notBound factories; every public constructor sets it to false.
	 */
	private final boolean mValueNotBound;

	public ExpressionEvaluationException(String message) {
		this(message, null, false);
	}

	public ExpressionEvaluationException(String message, Throwable cause) {
		this(message, cause, false);
	}

	public ExpressionEvaluationException(Throwable cause) {
		// A null cause throws NullPointerException. A cause without a message contributes its
		// toString instead.
		super((cause.getMessage() != null) ? cause.getMessage() : cause.toString(), cause);
		mValueNotBound = false;
	}

	private ExpressionEvaluationException(String theMessage, Throwable theCause, boolean theValueNotBound) {
		super(theMessage, theCause);
		this.mValueNotBound = theValueNotBound;
	}

	/**
	 * Overrides {@link Throwable#fillInStackTrace()} to skip capturing the stack trace when the exception signals an unbound value.
	 */
	@Override
	public synchronized Throwable fillInStackTrace() {
		if (mValueNotBound) {
			return this;
		}

		return super.fillInStackTrace();
	}

	/**
	 * Provides a fast check to see if the value was not bound.
	 *
	 * @return      a boolean indicating whether the value was bound to the current solution.
	 */
	public boolean valueIsNotBound() {
		return mValueNotBound;
	}


	/**
	 * Creates an {@link ExpressionEvaluationException} for use when it is clear that the value was not bound or this method will error out.
	 *
	 * @param theMsg    a message indicating what was not bound
	 *
	 * @return          the exception
	 *
	 * @throws ExpressionEvaluationException    always
	 */
	public static ExpressionEvaluationException notBound(final String theMsg) throws ExpressionEvaluationException {
		// Never returns normally. The return type only lets callers write "throw notBound(...)" so
		// the compiler sees that path end.
		throw new ExpressionEvaluationException(theMsg, null, true);
	}

	/**
	 * Creates an {@link ExpressionEvaluationException} for use when it is clear that the value was not bound or this method will error out.
	 *
	 * @param theVar    the variable which was not bound.
	 *
	 * @return          the exception
	 * @throws ExpressionEvaluationException    always
	 */
	public static ExpressionEvaluationException notBound(final int theVar) throws ExpressionEvaluationException {
		// The variable is reported by its number, e.g. 3 gives "Var(3) is not bound".
		throw new ExpressionEvaluationException(String.format("Var(%s) is not bound", theVar), null, true);
	}
}
