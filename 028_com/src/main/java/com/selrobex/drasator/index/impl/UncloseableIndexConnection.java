package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;

/**
 * A {@code IndexConnection} implementation which will ignore all calls to {@link #close()}.
 */
public final class UncloseableIndexConnection extends DelegatingIndexConnection {

    /**
     * Callers may close this freely; the wrapped connection stays open and must be closed by its
     * owner.
     */
    public UncloseableIndexConnection(final IndexConnection theConnection) {
        super(theConnection);
    }

    @Override
    public void close() throws IndexException {
        // No-op
    }
}
