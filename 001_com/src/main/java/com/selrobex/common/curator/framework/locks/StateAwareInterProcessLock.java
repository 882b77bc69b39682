package com.selrobex.common.curator.framework.locks;

import org.apache.curator.framework.recipes.locks.InterProcessLock;

/**
 * Adds state query to the <tt>InterProcessLock</tt> interface.
 *
 */
interface StateAwareInterProcessLock extends InterProcessLock {
    /**
     * True if any process holds the lock, not only the caller.
     */
    boolean isHeld() throws Exception;
}
