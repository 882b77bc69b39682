/*
 * Contract for a lock shared between processes, offering blocking, timed or immediate acquisition,
 * release, and checks on whether it is held.
 */
package com.selrobex.drasator.pack.replication.util;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public interface DistributedLock {

    void lock() throws IOException, InterruptedException;

    void unlock() throws IOException;

    boolean tryLock(final long timeout, final TimeUnit unit) throws IOException, InterruptedException;

    /**
     * The untimed attempt is the timed one with a zero timeout.
     */
    default boolean tryLock() throws IOException, InterruptedException {
        return tryLock(0L, TimeUnit.NANOSECONDS);
    }

    boolean isHeld() throws IOException;

    boolean isInLock() throws IOException;

}
