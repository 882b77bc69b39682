/*
 * Binds the Changer base to the given connection with its change type fixed to Add.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.api.Adder;

/**
 * <p>Implementation of {@link Adder}.</p>
 *
 */
public final class AdderImpl extends Changer<Adder> implements Adder {
    public AdderImpl(final AbstractConnection theConnection) {
        super(theConnection, ConnectionChangeType.Add);
    }
}
