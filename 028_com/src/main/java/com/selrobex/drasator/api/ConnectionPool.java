package com.selrobex.drasator.api;

import com.selrobex.common.pool.Pool;
import com.selrobex.drasator.DrasatorException;

/**
 * <p>A pool of {@link Connection}s to one database, made by {@link ConnectionPoolConfig#create()}.</p>
 */
public interface ConnectionPool extends Pool<Connection, DrasatorException> {

	/**
	 * A connection from the pool, opening one if none is free; closing it gives it back to the pool.
	 */
	@Override
	Connection obtain() throws DrasatorException;

	/**
	 * Gives a connection obtained from this pool back to it.
	 */
	@Override
	void release(Connection theConnection) throws DrasatorException;

	/**
	 * Closes the pool and the connections it holds.
	 */
	@Override
	void shutdown() throws DrasatorException;
}
