/*
 * Unchecked wrapper for Drasator failures. Every constructor rejects a null message or cause with
 * a NullPointerException before the exception is built.
 */
package com.selrobex.drasator.gremlin.structure;

import com.google.common.base.Preconditions;

public final class RuntimeDrasatorException extends RuntimeException {
    public RuntimeDrasatorException(final String theMsg) {
        super(Preconditions.checkNotNull(theMsg));
    }

    public RuntimeDrasatorException(final Exception theCause) {
        super(Preconditions.checkNotNull(theCause));
    }

    public RuntimeDrasatorException(final String theMessage, final Exception theCause) {
        super(Preconditions.checkNotNull(theMessage), Preconditions.checkNotNull(theCause));
    }
}
