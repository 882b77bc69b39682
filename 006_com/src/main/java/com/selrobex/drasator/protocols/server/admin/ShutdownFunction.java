/*
 * Action the shutdown message handler invokes after replying; it may throw DrasatorException.
 */
package com.selrobex.drasator.protocols.server.admin;

import com.selrobex.drasator.DrasatorException;

/**
 * <p>Interface for shutdown functions.</p>
 */
public interface ShutdownFunction {

	public void shutdown() throws DrasatorException;
}
