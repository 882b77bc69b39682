package com.selrobex.drasator.pack.replication.backoff;

/**
 * NONE must stay first. getAllStrategyNames skips index 0, and the factory builds nothing for it.
 */
public enum SyncWithJoinLockStrategyId {
    NONE,
    /**
     * Synch N times and then do it under the lock.
     */
    UNDER_LOCK_AFTER_N,

    /**
     * Always synchronize under a cluster join lock.
     */
    ALWAYS_JOIN_UNDER_LOCK,

    /**
     * Never synchronize under lock.
     */
    NEVER_JOIN_UNDER_LOCK,


    /**
     * vary amount of delay before unlocking based on how long earlier synchronizations took.
     */
    DELAY_JOIN_LOCK
}
