package com.selrobex.common.util.concurrent.locks;

/**
 * A set of exclusive locks identified by numbers (e.g. page addresses): locking one number doesn't
 * block others. Not reentrant.
 */
public interface MultiLock {

	/**
	 * Lock the number, waiting while another thread holds it
	 */
	void lock(long theId);

	/**
	 * Lock the number if no thread holds it
	 *
	 * @return whether it was locked
	 */
	boolean tryLock(long theId);

	/**
	 * Unlock the number
	 *
	 * @throws IllegalStateException if it is not locked
	 */
	void unlock(long theId);
}
