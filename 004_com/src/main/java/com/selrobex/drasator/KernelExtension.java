package com.selrobex.drasator;

import com.selrobex.common.base.Disposable;

/**
 * Handler for kernel events.
 */
public interface KernelExtension extends Disposable {

    /**
     * Invoked if some kernel event happens
     * @param theEvent information on the kernel event
     */
    public <T> void handleEvent(KernelEvent<T> theEvent) throws DrasatorException;
}
