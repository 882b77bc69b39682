package com.selrobex.drasator.db;

/**
 * An interface for components that have some state to get (e.g. online, offline)
 */
public interface HasState {
    /**
     * Reports the current state. Onlineable extends this to change it.
     */
    ConnectableState getState();
}
