package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.PooledConnection;

import org.apache.commons.pool.PoolableObjectFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of a factory which provides the needed methods for the connection pool to handle
 * Drasator connections.
 */
final class ConnectionPoolableObjectFactory implements PoolableObjectFactory {

	/**
	 * The logger for this factory
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionPoolableObjectFactory.class);

	/**
	 * The connection configuration
	 */
	private final ConnectionConfiguration config;

	/**
	 * Create a new {@link ConnectionPoolableObjectFactory} using the provided connection configuration.
	 *
	 * @param theConfig the connection configuration
	 */
	public ConnectionPoolableObjectFactory(final ConnectionConfiguration theConfig) {
		config = theConfig;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object makeObject() throws Exception {
		// Every pool slot opens its own connection. It is wrapped in PooledConnection so that
		// activate and deactivate apply when it is borrowed and returned.
		Connection aConnection = config.connect();

		return new PooledConnection(aConnection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroyObject(final Object theObject) throws Exception {
		((Connection)theObject).close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validateObject(final Object theObject) {
		try {
			// A connection whose state cannot be determined is treated as invalid rather than
			// letting the exception reach the pool.
			return ((Connection)theObject).isOpen();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activateObject(final Object theObject) throws Exception {
		if (theObject instanceof PooledConnection) {
			((PooledConnection)theObject).activate();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void passivateObject(final Object theObject) throws Exception {
		// Pooled wrappers deactivate, while plain connections are rolled back so an open
		// transaction does not carry over to the next borrower. A DrasatorException here is
		// passed on so the pool discards the object instead of reusing it.
		try {
			if (theObject instanceof PooledConnection) {
				((PooledConnection)theObject).deactivate();
			}
			else {
				((Connection)theObject).rollback();
			}
		}
		catch (DrasatorException e) {
			LOGGER.warn("Could not reset connection on return to pool", e);
			throw e;
		}
	}
}
