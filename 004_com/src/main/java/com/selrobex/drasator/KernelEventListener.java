package com.selrobex.drasator;

import java.util.EventListener;

/**
 * A {@code KernelEventListener} receives {@link KernelEvent kernel events} from the Drasator Server.
 */
public interface KernelEventListener extends EventListener {

    /**
     * Return {@code true} if this listener is enabled.  Only enabled listeners are registered for events.
     *
     * @return {@code true} if the listener is enabled.
     */
    public boolean isEnabled();
}
