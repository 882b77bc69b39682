/*
 * Single-method callback that receives JOINED or LEFT cluster events.
 */
package com.selrobex.drasator.pack.replication;

@FunctionalInterface
public interface ClusterStateListener {
    enum StateEvent {
        JOINED,
        LEFT
    }

    void onClusterEvent(final StateEvent theEvent);
}
