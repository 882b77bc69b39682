package com.selrobex.drasator.protocols.client;

import com.selrobex.common.protocols.client.ClientModule;

/**
 * <p>A module for the protocol client</p>
 */
public interface SPECClientModule extends ClientModule {
}
