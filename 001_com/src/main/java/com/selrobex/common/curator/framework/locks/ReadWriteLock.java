package com.selrobex.common.curator.framework.locks;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

/**
 * A pair of read and write locks, where both are <tt>InterProcessLock</tt>s.
 *
 * This allows for inter-process locks that can be used for distributed libraries that need read/write inter-process locks.
 *
 */
public interface ReadWriteLock {

	/**
	 * The shared side of the pair; each implementation decides how it excludes the write lock.
	 */
	InterProcessLock readLock();

	InterProcessLock writeLock();
}
