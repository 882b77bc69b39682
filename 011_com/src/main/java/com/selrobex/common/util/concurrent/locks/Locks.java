package com.selrobex.common.util.concurrent.locks;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lock factories.
 */
public final class Locks {

	private Locks() {
		throw new AssertionError();
	}

	/**
	 * A new exclusive (reentrant, fair) lock
	 */
	public static Lock newExclusiveLock() {
		return new ReentrantLock(true);
	}
}
