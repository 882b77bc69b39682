package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.DrasatorException;
import com.drasator.LoggedError;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

/**
 * <p>Base exception type for failures during operator evaluation</p>
 * <p>
 * An exception from an iterator which will be wrapped into an {@link OperatorException} should not be
 * logged. Rather, {@link #setLogged()} should be called so that the exception handler at the top of the
 * query evaluation process can check if the error should be logged.
 */
public class OperatorException extends DrasatorException implements LoggedError {

    private boolean mLogged = false;

    public OperatorException(String theMsg) {
        super(theMsg);
    }

    public OperatorException(String theMsg, Throwable theCause) {
        super(theMsg, theCause);
    }

    public OperatorException(Throwable theCause) {
        // If the cause has no message, its toString is used instead, so this exception does not
        // end up with a null message just because its cause lacks one.
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }

    public static Supplier<OperatorException> of(String theMsg) {
        return () -> new OperatorException(theMsg);
    }

    public static OperatorException forLoggedError(String msg, Throwable err) {
        OperatorException e = new OperatorException(msg, err);
        e.setLogged();
        return e;
    }

    /**
     * The message is on the CancellationException, which becomes the cause; a handler looking for
     * cancellation has to check getCause.
     */
    public static OperatorException cancelled(String msg) {
        return new OperatorException(new CancellationException(msg));
    }

    public void setLogged() {
        mLogged = true;
    }

    @Override
    public boolean isLogged() {
        // Reports logged if this exception was marked, or if its direct cause is a LoggedError
        // that reports itself logged. Only one level of cause is checked.
        return mLogged || (getCause() instanceof LoggedError && ((LoggedError) getCause()).isLogged());
    }
}
