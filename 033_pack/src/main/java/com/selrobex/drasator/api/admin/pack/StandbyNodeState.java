package com.selrobex.drasator.api.admin.pack;

/**
 * This enum holds the current state of the standby
 */
public enum StandbyNodeState {

    /**
     * A standby reports one of these values through standbyState after it joins.
     */
    WAITING,
    SYNCING,
    PAUSING,
    PAUSED;

}
