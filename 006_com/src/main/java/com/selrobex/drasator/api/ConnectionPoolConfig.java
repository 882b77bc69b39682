package com.selrobex.drasator.api;

import com.selrobex.common.pool.ApachePoolImpl;
import com.selrobex.common.pool.PoolConfig;
import com.selrobex.drasator.DrasatorException;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Configuration for a Drasator connection pool.  Given a {@link
 * ConnectionConfiguration}, this pool configuration allows an application to
 * pool connections such that they can be reused for different operations.  For
 * a complete description of pooling configuration options, see Apache's
 * <a href="http://commons.apache.org/pool/apidocs/org/apache/commons/pool/impl/GenericObjectPool.html">GenericObjectPool</a>.
 * Examples:
 * <p>
 * <pre><code>
 * // Pool with capacity of 100 and no more than 3 idle connections
 * ConnectionPool p = ConnectionPoolConfig.using(aCC)
 *                                        .minPool(100)
 *                                        .maxPool(100)
 *                                        .maxIdle(3)
 *                                        .noExpiration()
 *                                        .create();
 * </code></pre>
 */
public final class ConnectionPoolConfig extends PoolConfig<Connection, DrasatorException> {

	/**
	 * The connection factory
	 */
	private final ConnectionPoolableObjectFactory mFactory;

	/**
	 * Create a new connection pool configuration using the specified connection configuration.
	 *
	 * @param theConfig the connection configuration to use for this pool
	 */
	private ConnectionPoolConfig(final ConnectionConfiguration theConfig) {
		// The factory keeps a reference to the given configuration, not a snapshot. Later changes
		// to that configuration affect connections the pool creates afterwards.
		mFactory = new ConnectionPoolableObjectFactory(theConfig);
	}

	/**
	 * The new connection pool configuration based on the provided connection configuration.
	 *
	 * @param theConfig the connection configuration for this pool
	 * @return a new connection pool configuration
	 */
	public static ConnectionPoolConfig using(final ConnectionConfiguration theConfig) {
		return new ConnectionPoolConfig(theConfig);
	}

	/**
	 * Specify the maximum number of idle objects in the pool at any given time.
	 *
	 * @param theMaxIdle the maximum number of idle objects in the pool
	 * @return the pool configuration
	 */
	@Override
	public ConnectionPoolConfig maxIdle(final int theMaxIdle) {
		// These overrides only narrow the return type for chaining. The value is stored in the
		// inherited PoolConfig state that create() reads.
		return (ConnectionPoolConfig) super.maxIdle(theMaxIdle);
	}

	/**
	 * The maximum number of objects the pool can hold is defined by theMax. When the maximum is reached, the action described by {@link #failAtCapacity()},
	 * {@link #blockAtCapacity(long, java.util.concurrent.TimeUnit)}, {@link #growAtCapacity()}
	 *
	 * @param theMax the maximum number of objects in the pool
	 * @return this pool configuration
	 */
	@Override
	public ConnectionPoolConfig maxPool(final int theMax) {
		return (ConnectionPoolConfig) super.maxPool(theMax);
	}

	/**
	 * Specify the number of objects in the pool to initially allocate.
	 *
	 * @param theMin the number of objects to initially allocate
	 * @return the pool configuration
	 */
	@Override
	public ConnectionPoolConfig minPool(final int theMin) {
		return (ConnectionPoolConfig) super.minPool(theMin);
	}

	/**
	 * Indicate that the pool should grow in capacity when it has been reached.
	 *
	 * @return this pool configuration
	 */
	@Override
	public ConnectionPoolConfig growAtCapacity() {
		return (ConnectionPoolConfig) super.growAtCapacity();
	}

	/**
	 * Indicate that an exception should be thrown when the pool has reached its capacity.
	 *
	 * @return this pool configuration
	 */
	@Override
	public ConnectionPoolConfig failAtCapacity() {
		return (ConnectionPoolConfig) super.failAtCapacity();
	}

	/**
	 * Indicate that the requester should block for {@code theTime} when the pool is at capacity before erroring.
	 *
	 * @param theTime the amount of time to block
	 * @param theUnit the units of {@code theTime}
	 * @return this pool configuration
	 */
	@Override
	public ConnectionPoolConfig blockAtCapacity(final long theTime, final TimeUnit theUnit) {
		return (ConnectionPoolConfig) super.blockAtCapacity(theTime, theUnit);
	}

	/**
	 * Configure the pool to have no expiration
	 *
	 * @return this pool configuration
	 */
	@Override
	public ConnectionPoolConfig noExpiration() {
		return (ConnectionPoolConfig) super.noExpiration();
	}

	/**
	 * Configure the pool objects to expire after the specified {@code theTime}.
	 *
	 * @param theTime the amount of time
	 * @param theUnit the units of {@code theTime}
	 * @return this pool configuration
	 */
	@Override
	public ConnectionPoolConfig expiration(final long theTime, final TimeUnit theUnit) {
		return (ConnectionPoolConfig) super.expiration(theTime, theUnit);
	}

	/**
	 * Create the connection pool using the underlying connection and pool configuration.
	 *
	 * @return a Drasator connection pool
	 */
	@Override
	public ConnectionPool create() {
		// Each call builds a separate pool over the same factory, using the minimum size and
		// Apache settings gathered by the builder calls.
		return new ApacheConnectionPool(mFactory, mMinPool, mConfig);
	}

	/**
	 * A pool implementation which delegates to an internal Apache connection pool.
	 *
	 * @see ApachePoolImpl
	 */
	private static final class ApacheConnectionPool implements ConnectionPool {

		/**
		 * The implementation pool
		 */
		private final ApachePoolImpl<Connection> mPool;

		/**
		 * Create a new Apache connection pool implementation of a connection pool.
		 *
		 * @param theFactory the factory for creating the contained connections
		 * @param theMin the initial size of the pool
		 * @param theConfig the pool configuration
		 */
		public ApacheConnectionPool(final ConnectionPoolableObjectFactory theFactory,
				final int theMin,
		                            final GenericObjectPool.Config theConfig) {
			mPool = new ApachePoolImpl<Connection>(theFactory, theMin, theConfig);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Connection obtain() throws DrasatorException {
			try {
				// Any exception from the underlying pool is wrapped, so callers only ever have to
				// handle DrasatorException.
				return mPool.obtain();
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void shutdown() throws DrasatorException {
			try {
				mPool.shutdown();
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void release(final Connection theObj) throws DrasatorException {
			try {
				// The connection is returned to the pool instead of being closed. Failures are
				// wrapped like those from obtain().
				mPool.release(theObj);
			}
			catch (Exception e) {
				throw new DrasatorException(e);
			}
		}
	}
}
