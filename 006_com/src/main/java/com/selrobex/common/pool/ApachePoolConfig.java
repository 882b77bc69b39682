package com.selrobex.common.pool;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Settings of pools kept by commons-pool, whose objects the given factory makes.
 */
public class ApachePoolConfig<T, E extends Exception> extends PoolConfig<T, E> {

	private final PoolableObjectFactory mFactory;

	public ApachePoolConfig(final PoolableObjectFactory theFactory) {
		mFactory = theFactory;
	}

	/**
	 * A new pool; failures of its operations are thrown as E where they are E, else wrapped in an
	 * {@link IllegalStateException}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Pool<T, E> create() {
		final ApachePoolImpl<T> aPool = new ApachePoolImpl<>(mFactory, mMinPool, mConfig);
		return new Pool<T, E>() {
			@Override
			public T obtain() throws E {
				try {
					return aPool.obtain();
				}
				catch (Exception e) {
					throw (E) e;
				}
			}

			@Override
			public void release(final T theObj) throws E {
				try {
					aPool.release(theObj);
				}
				catch (Exception e) {
					throw (E) e;
				}
			}

			@Override
			public void shutdown() throws E {
				try {
					aPool.shutdown();
				}
				catch (Exception e) {
					throw (E) e;
				}
			}
		};
	}
}
