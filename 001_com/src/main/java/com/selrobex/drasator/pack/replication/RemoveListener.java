package com.selrobex.drasator.pack.replication;

import java.util.EventListener;

/**
 * <p>Listener interface for receiving cluster state events when a participant is nodeRemoved</p>
 */
@FunctionalInterface
public interface RemoveListener extends EventListener {

    /**
     * Takes no arguments, so a listener cannot tell which participant was removed.
     */
    void nodeRemoved();
}
