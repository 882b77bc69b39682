/*
 * Final DrasatorException subtype whose only constructor passes its message to the superclass.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

public final class FunctionExistsException extends DrasatorException {
    public FunctionExistsException(final String message) {
        super(message);
    }
}
