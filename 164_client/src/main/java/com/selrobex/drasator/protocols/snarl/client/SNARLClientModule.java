package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.protocols.client.SPECClientModule;

/**
 * A client module discovered through {@link java.util.ServiceLoader} and installed by {@link SNARLDriverModule}.
 */
public interface SNARLClientModule extends SPECClientModule {

}
