package com.selrobex.drasator.api;

import com.selrobex.drasator.api.impl.PooledConnection;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * An implementation of {@link PoolableObjectFactory} which is responsible for managing
 * connections in a pool.
 * <p>
 * Connections are created using {@link ConnectionConfiguration#connect()}
 */
final class ConnectionPoolableObjectFactory implements PoolableObjectFactory {
	/**
	 * Every connection this factory creates is made from this one configuration.
	 */
	private final ConnectionConfiguration config;

	public ConnectionPoolableObjectFactory(ConnectionConfiguration theConfig) {
		config = theConfig;
	}

	/**
	 * Create a new {@link PooledConnection} wrapping a connection made by {@link ConnectionConfiguration#connect()}
	 *
	 * @return a new {@link Connection} instance
	 */
	public Object makeObject() throws Exception {
		Connection aConnection = config.connect();
		// Wrapping makes activateObject and passivateObject take their PooledConnection branch for
		// every object this factory creates.
		return new PooledConnection(aConnection);
	}

	/**
	 * Destroy the connection by calling {@link Connection#close()}
	 */
	public void destroyObject(Object o) throws Exception {
		((Connection) o).close();
	}

	/**
	 * Validate the connection by calling {@link Connection#isOpen()}.  Rather than propagate an error, the object is
	 * marked invalid
	 */
	public boolean validateObject(Object o) {
		try {
			// Any Throwable, errors included, counts as invalid. The pool then discards the object
			// instead of passing the failure to the borrower.
			return ((Connection) o).isOpen();
		}
		catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Activate the {@link Connection} before it goes out of the pool by calling {@link PooledConnection#activate()}
	 */
	public void activateObject(Object o) throws Exception {
		// Objects from makeObject always match. Any other object is handed out without activation.
		if (o instanceof PooledConnection) {
			((PooledConnection) o).activate();
		}
	}

	/**
	 * Passivate the {@link Connection} before it goes back in to the pool by calling {@link PooledConnection#deactivate()}. Otherwise if it is
	 * not a {@link PooledConnection} then {@link Connection#rollback()} is called
	 *
	 */
	public void passivateObject(Object o) throws Exception {
		// A connection that is not a PooledConnection is rolled back, so uncommitted work does not
		// carry over to the next borrower.
		if (o instanceof PooledConnection) {
			((PooledConnection) o).deactivate();
		}
		else {
			((Connection) o).rollback();
		}
	}
}
