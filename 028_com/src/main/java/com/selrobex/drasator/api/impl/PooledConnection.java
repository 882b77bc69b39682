package com.selrobex.drasator.api.impl;

import com.selrobex.common.pool.Poolable;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;

/**
 * <p>A {@link com.selrobex.drasator.api.Connection} for use with pooling implementations (see {@link com.selrobex.common.pool}).  When
 * {@link #deactivate() deactivated}, a call to {@link #rollback()} is made.  This prevents the connection from being returned to the pool
 * without first {@link #commit()} or {@link #rollback() rolling back}.
 * </p>
 */
public final class PooledConnection extends DelegatingConnection implements Connection, Poolable<DrasatorException> {

	/**
	 * Create a new PooledConnection from the provided connection
	 */
	public PooledConnection(final Connection theConnection) {
		super(theConnection);
	}

	/**
	 * Nothing needs preparing when a connection is borrowed.
	 */
	@Override
	public void activate() throws DrasatorException {
		// NOOP
	}

	@Override
	public void deactivate() throws DrasatorException {
		// Any changes not committed before the connection is returned to the pool are discarded
		// here.
		getConnection().rollback();
	}
}
