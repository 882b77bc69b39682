package com.selrobex.common.pool;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A {@link Pool} kept by a commons-pool {@link GenericObjectPool}.
 */
public class ApachePoolImpl<T> implements Pool<T, Exception> {

	private final GenericObjectPool mPool;

	/**
	 * A pool making its objects with the factory, with the given number made at once
	 */
	public ApachePoolImpl(final PoolableObjectFactory theFactory, final int theMin, final GenericObjectPool.Config theConfig) throws IllegalStateException {
		mPool = new GenericObjectPool(theFactory, theConfig);
		try {
			for (int i = 0; i < theMin; i++) {
				mPool.addObject();
			}
		}
		catch (Exception e) {
			try {
				mPool.close();
			}
			catch (Exception closeEx) {
				// the fill failure is reported below
			}
			throw new IllegalStateException("Could not fill the pool", e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public T obtain() throws Exception {
		return (T) mPool.borrowObject();
	}

	@Override
	public void release(final T theObj) throws Exception {
		mPool.returnObject(theObj);
	}

	@Override
	public void shutdown() throws Exception {
		mPool.close();
	}

	public int getNumActive() {
		return mPool.getNumActive();
	}

	public int getNumIdle() {
		return mPool.getNumIdle();
	}
}
