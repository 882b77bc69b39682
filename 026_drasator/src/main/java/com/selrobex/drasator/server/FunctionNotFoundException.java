/*
 * Final DrasatorException subtype; its single constructor just forwards the given message upward.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

public final class FunctionNotFoundException extends DrasatorException {
    public FunctionNotFoundException(final String message) {
        super(message);
    }
}
