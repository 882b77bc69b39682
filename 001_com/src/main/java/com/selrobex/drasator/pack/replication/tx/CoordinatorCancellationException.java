/*
 * A CancellationException subtype that carries a message. It marks cancellations raised on the
 * coordinator side.
 */
package com.selrobex.drasator.pack.replication.tx;

import java.util.concurrent.CancellationException;

public final class CoordinatorCancellationException extends CancellationException {
    public CoordinatorCancellationException(final String theMessage) {
        super(theMessage);
    }
}
