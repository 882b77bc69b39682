/*
 * Guice module that adds ReplicationConnectionView to the set of admin connection views. It marks
 * itself as a SNARL client module.
 */
package com.selrobex.drasator.pack.virtual.protocols.client;

import com.selrobex.drasator.api.admin.AdminConnectionView;
import com.selrobex.drasator.protocols.snarl.client.SNARLClientModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public class SnarlReplicationModule extends AbstractModule implements SNARLClientModule {
    @Override
    protected void configure() {
        // A multibinder adds to the shared set instead of replacing the other views.
        Multibinder.newSetBinder(binder(), AdminConnectionView.class).addBinding().to(ReplicationConnectionView.class);
    }
}
