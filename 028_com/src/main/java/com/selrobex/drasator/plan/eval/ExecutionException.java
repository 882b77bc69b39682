/*
 * An OperatorException raised while a plan executes, for example when getReader cannot open an
 * index reader.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.plan.eval.operator.OperatorException;

/**
 * <p>
 * Exception which is generated at runtime.
 * </p>
 *
 */
public class ExecutionException extends OperatorException {

    public ExecutionException(final String theMsg) {
        super(theMsg);
    }

    public ExecutionException(final String theMsg, final Throwable theCause) {
        super(theMsg, theCause);
    }

    public ExecutionException(final Throwable theCause) {
        // The message falls back to the cause's toString, so a cause without a message still
        // yields readable text.
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }
}
