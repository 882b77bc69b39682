package com.selrobex.drasator.api.impl;

import com.selrobex.common.pool.Poolable;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

/**
 * <p>Delegating Connection which can be kept in a pool; any uncommitted changes are
 * rolled back when it is deactivated.</p>
 *
 */
public final class PooledConnection extends DelegatingConnection implements Connection, Poolable<DrasatorException> {

    public PooledConnection(Connection theConnection) {
        super(theConnection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() throws DrasatorException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deactivate() throws DrasatorException {
        // Rolls back whatever the previous user left uncommitted, so the next borrower starts with
        // no pending changes.
        getConnection().rollback();
	}

}
