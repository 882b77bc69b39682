package com.selrobex.drasator.db;

import java.util.concurrent.TimeUnit;

/**
 * Interface for managing the online/offline state of a {@link Connectable}.
 */
public interface Onlineable extends HasState {
    /**
     * Returns the connectable to the online state.
     * @throws Exception
     */
    public void online() throws Exception;

    /**
     * Asks the connectable to go into the offline state. {@code Connectable}s should avoid close operations and should instead do their best
     * to stop work based on any existing connections and avoid starting new work.
     * <p/>
     * If force is true, the connectable should aggressively shutdown any currently running processes. For example, if a database attempts to
     * go offline by force, all connections must be cancelled and closed.
     *
     * @param theTimeout how long to wait
     * @param theUnit the unit the timeout is specified
     * @param force whether or not to force the shutdown
     * @throws Exception if there is an error while taking the connectable offline
     */
    public void offline(long theTimeout, TimeUnit theUnit, boolean force) throws Exception;
}
