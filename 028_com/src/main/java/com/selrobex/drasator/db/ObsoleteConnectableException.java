package com.selrobex.drasator.db;

/**
 * An exception specific to {@link Connectable}s that have moved out of their appropriate life cycle and cannot be used any longer in their current state.
 * <p/>
 * This is used frequently when a {@link Connectable} relies on other components of the same database, but have been closed since.
 */
public class ObsoleteConnectableException extends ConnectableException {
    /**
     * Carries only a message and no cause, so callers cannot unwrap an underlying error.
     */
    public ObsoleteConnectableException(final String theMessage) {
        super(theMessage);
    }
}
