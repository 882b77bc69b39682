package com.selrobex.drasator;

/**
 * A simple event bus to which {@link com.selrobex.drasator.KernelEvent events} will be published.  Implementations
 * of this interface can take whatever techniques necessary to ensure that events are delivered to all registered
 * listeners.
 *
 * @see com.selrobex.drasator.KernelEvent
 * @see com.selrobex.drasator.KernelEventListener
 *
 */
public interface KernelEventBus {

    /**
     * Register a new event listener on the bus.
     *
     * @param theListener the new event listener to notify of events
     */
    void registerListener(KernelEventListener theListener);

    /**
     * Unregister a previously registered event listener.
     *
     * @param theListener a previously registered event listener
     */
    void unregisterListener(KernelEventListener theListener);
}
