/*
 * Signals operator evaluation failures and tracks whether the error was already logged, either
 * flagged directly or through a cause that is a logged LoggedError. Cancelled is the subtype used
 * for cancellation.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.DrasatorException;
import com.drasator.LoggedError;

import java.util.function.Supplier;

public class OperatorException extends DrasatorException implements LoggedError {
    private boolean mLogged = false;

    public OperatorException(String theMsg) {
        super(theMsg);
    }

    public OperatorException(String theMsg, Throwable theCause) {
        super(theMsg, theCause);
    }

    public OperatorException(Throwable theCause) {
        // Uses the cause's toString when its message is null, so the exception always carries a
        // message.
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }

    public static Supplier<OperatorException> of(String theMsg) {
        return () -> new OperatorException(theMsg);
    }

    public static OperatorException forLoggedError(String theMsg, Throwable theErr) {
        OperatorException e = new OperatorException(theMsg, theErr);
        e.setLogged();
        return e;
    }

    public static OperatorException cancelled(String theMsg) {
        return new Cancelled(theMsg);
    }

    public void setLogged() {
        mLogged = true;
    }

    @Override
    public boolean isLogged() {
        // Only the immediate cause is checked, not causes further down the chain.
        return mLogged || getCause() instanceof LoggedError && ((LoggedError) getCause()).isLogged();
    }

    public static final class Cancelled extends OperatorException {
        Cancelled(String theMsg) {
            super(theMsg);
        }
    }
}
