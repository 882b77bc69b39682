package com.selrobex.drasator.protocols.snarl.versioning.server;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.versioning.shared.VersioningSNARLProtocolModule;

/**
 * <p>Guice module for the versioning SNARL server; installs the versioning SNARL protocol module.</p>
 *
 */
public final class VersioningSNARLServerModule extends AbstractDrasatorModule implements DrasatorModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // This module adds no bindings of its own; the server takes all of them from the shared
        // versioning protocol module.
        install(new VersioningSNARLProtocolModule());

    }
}
