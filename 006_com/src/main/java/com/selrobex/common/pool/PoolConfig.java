package com.selrobex.common.pool;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * The settings of a pool, and the factory of pools with them. By default: at most 8 objects, 8 idle,
 * none kept ready, callers wait when all are in use, idle objects never expire.
 */
public abstract class PoolConfig<T, E extends Exception> {

	/**
	 * The settings, as commons-pool takes them
	 */
	protected final GenericObjectPool.Config mConfig = new GenericObjectPool.Config();

	/**
	 * The number of objects to make when the pool is made
	 */
	protected int mMinPool = 0;

	protected PoolConfig() {
		mConfig.maxActive = 8;
		mConfig.maxIdle = 8;
		mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
		mConfig.maxWait = -1;
		mConfig.minEvictableIdleTimeMillis = -1;
		mConfig.timeBetweenEvictionRunsMillis = -1;
	}

	/**
	 * The most objects kept idle
	 */
	public PoolConfig<T, E> maxIdle(final int theMaxIdle) {
		mConfig.maxIdle = theMaxIdle;
		return this;
	}

	/**
	 * The most objects in use at once
	 */
	public PoolConfig<T, E> maxPool(final int theMax) {
		mConfig.maxActive = theMax;
		return this;
	}

	/**
	 * The objects made when the pool is made, and kept idle at the least
	 */
	public PoolConfig<T, E> minPool(final int theMin) {
		mMinPool = theMin;
		mConfig.minIdle = theMin;
		return this;
	}

	/**
	 * When all objects are in use, make more
	 */
	public PoolConfig<T, E> growAtCapacity() {
		mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW;
		return this;
	}

	/**
	 * When all objects are in use, fail
	 */
	public PoolConfig<T, E> failAtCapacity() {
		mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
		return this;
	}

	/**
	 * When all objects are in use, wait at most the given time, then fail
	 */
	public PoolConfig<T, E> blockAtCapacity(final long theTime, final TimeUnit theUnit) {
		mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
		mConfig.maxWait = theUnit.toMillis(theTime);
		return this;
	}

	/**
	 * Idle objects are kept for ever
	 */
	public PoolConfig<T, E> noExpiration() {
		mConfig.minEvictableIdleTimeMillis = -1;
		mConfig.timeBetweenEvictionRunsMillis = -1;
		return this;
	}

	/**
	 * Idle objects are dropped after the given time
	 */
	public PoolConfig<T, E> expiration(final long theTime, final TimeUnit theUnit) {
		final long aMillis = theUnit.toMillis(theTime);
		mConfig.minEvictableIdleTimeMillis = aMillis;
		mConfig.timeBetweenEvictionRunsMillis = Math.max(1000, aMillis / 2);
		return this;
	}

	/**
	 * A new pool with these settings
	 */
	public abstract Pool<T, E> create();
}
