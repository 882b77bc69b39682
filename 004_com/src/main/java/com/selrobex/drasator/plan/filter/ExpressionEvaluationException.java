/*
 * Signals a failure while evaluating a filter expression, with a flag that marks the failure as an
 * unbound variable.
 */
package com.selrobex.drasator.plan.filter;

public class ExpressionEvaluationException extends Exception {

    private final boolean mValueNotBound;

    public ExpressionEvaluationException(String theMessage) {
        this(theMessage, null, false);
    }

    public ExpressionEvaluationException(String theMessage, Throwable theCause) {
        this(theMessage, theCause, false);
    }

    /**
     * The message is taken from the cause, falling back to the cause's toString when it has no
     * message.
     */
    public ExpressionEvaluationException(Throwable theCause) {
        super((theCause.getMessage() != null) ? theCause.getMessage() : theCause.toString(), theCause);
        mValueNotBound = false;
    }

    private ExpressionEvaluationException(String theMessage, Throwable theCause, boolean theValueNotBound) {
        super(theMessage, theCause);
        mValueNotBound = theValueNotBound;
    }

    /**
     * When the unbound flag is set, this returns the instance without recording a new stack trace.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return (mValueNotBound) ? this : super.fillInStackTrace();
    }

    public boolean valueIsNotBound() {
        return mValueNotBound;
    }

    /**
     * Declared to return the exception but always throws it, so a caller can write throw
     * notBound(...) and the compiler sees the path end.
     */
    public static ExpressionEvaluationException notBound(String theMsg) throws ExpressionEvaluationException {
        throw new ExpressionEvaluationException(theMsg, null, true);
    }

    public static ExpressionEvaluationException notBound(int theVar) throws ExpressionEvaluationException {
        // For example, variable 3 gives the message "Var(3) is not bound".
        throw new ExpressionEvaluationException(String.format("Var(%s) is not bound", theVar), null, true);
    }
}
