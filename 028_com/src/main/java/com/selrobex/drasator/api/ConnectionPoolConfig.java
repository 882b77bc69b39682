/*
 * Configures and builds a pool of database connections. The fluent setters inherited from
 * PoolConfig are re-declared here to return this type, and create() passes the shared factory, the
 * inherited minimum size and the Apache commons-pool settings into a new ApacheConnectionPool.
 * That pool lends out wrappers whose close() gives the connection back instead of closing it, and
 * it turns every pool failure into a DrasatorException.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.pool.ApachePoolImpl;
import com.selrobex.common.pool.PoolConfig;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.DelegatingConnection;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

public final class ConnectionPoolConfig extends PoolConfig<Connection, DrasatorException> {

	/**
	 * Made once per configuration, so every pool from create() shares this factory and the
	 * ConnectionConfiguration it connects with.
	 */
	private final ConnectionPoolableObjectFactory mFactory;

	private ConnectionPoolConfig(ConnectionConfiguration theConfig) {
		mFactory = new ConnectionPoolableObjectFactory(theConfig);
	}

	/**
	 * The constructor is private, so this is the only way to start a configuration.
	 */
	public static ConnectionPoolConfig using(ConnectionConfiguration theConfig) {
		return new ConnectionPoolConfig(theConfig);
	}

	/**
	 * Each override only narrows the return type so chained calls stay on ConnectionPoolConfig;
	 * the cast holds as long as the inherited setter returns this same object.
	 */
	@Override
	public ConnectionPoolConfig maxIdle(int theMaxIdle) {
		return (ConnectionPoolConfig) super.maxIdle(theMaxIdle);
	}

	@Override
	public ConnectionPoolConfig maxPool(int theMax) {
		return (ConnectionPoolConfig) super.maxPool(theMax);
	}

	@Override
	public ConnectionPoolConfig minPool(int theMin) {
		return (ConnectionPoolConfig) super.minPool(theMin);
	}

	@Override
	public ConnectionPoolConfig growAtCapacity() {
		return (ConnectionPoolConfig) super.growAtCapacity();
	}

	@Override
	public ConnectionPoolConfig failAtCapacity() {
		return (ConnectionPoolConfig) super.failAtCapacity();
	}

	@Override
	public ConnectionPoolConfig blockAtCapacity(long theTime, TimeUnit theUnit) {
		return (ConnectionPoolConfig) super.blockAtCapacity(theTime, theUnit);
	}

	@Override
	public ConnectionPoolConfig noExpiration() {
		return (ConnectionPoolConfig) super.noExpiration();
	}

	@Override
	public ConnectionPoolConfig expiration(long theTime, TimeUnit theUnit) {
		return (ConnectionPoolConfig) super.expiration(theTime, theUnit);
	}

	@Override
	public ConnectionPool create() {
		return new ApacheConnectionPool(mFactory, mMinPool, mConfig);
	}

	private static final class ApacheConnectionPool implements ConnectionPool {
		private final ApachePoolImpl<Connection> mPool;

		public ApacheConnectionPool(ConnectionPoolableObjectFactory theFactory,
		                            int theMin,
		                            GenericObjectPool.Config theConfig) {
			mPool = new ApachePoolImpl<>(theFactory, theMin, theConfig);
		}

		/**
		 * This is a different class from the impl.PooledConnection that the factory creates; this
		 * wrapper is what obtain() hands to callers.
		 */
		private final class PooledConnection extends DelegatingConnection {
			public PooledConnection(Connection theConnection) {
				super(theConnection);
			}

			/**
			 * Returns the underlying connection to the pool instead of closing it
			 */
			@Override
			public void close() throws DrasatorException {
				try {
					mPool.release(getConnection());
				}
				catch (Exception e) {
					// Any pool failure reaches callers as a DrasatorException; the other methods
					// below follow the same rule.
					throw new DrasatorException(e);
				}
			}
		}

		@Override
		public Connection obtain() throws DrasatorException {
			try {
				// A new wrapper is made per borrow, so two borrows of the same pooled connection
				// get different wrapper objects.
				return new PooledConnection(mPool.obtain());
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}

		public void shutdown() throws DrasatorException {
			try {
				mPool.shutdown();
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		public void release(Connection theObj) throws DrasatorException {
			try {
				// the wrapper obtain() handed out gives back the connection it wraps, as its close() does
				if (theObj instanceof PooledConnection) {
					theObj.close();
					return;
				}
				// Any connection that is not one of this pool's wrappers is given to the pool as
				// is.
				mPool.release(theObj);
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}
	}
}
