/*
 * Registers ICVServerFunction as one member of the shared ServerFunction set and installs the ICV
 * protocol module alongside it.
 */
package com.selrobex.drasator.protocols.snarl.icv.server;

import com.selrobex.common.protocols.server.rpc.ServerFunction;
import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.protocols.snarl.icv.ICVSNARLProtocolModule;
import com.google.inject.multibindings.Multibinder;

public final class ICVSNARLServerModule extends AbstractDrasatorModule implements DrasatorModule {
    /**
     * @see com.google.inject.AbstractModule#configure()
     */
    @Override
    protected void configure() {
        // A set binding lets other modules contribute their own server functions to the same set.
        Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(ICVServerFunction.class);

        install(new ICVSNARLProtocolModule());
    }
}
