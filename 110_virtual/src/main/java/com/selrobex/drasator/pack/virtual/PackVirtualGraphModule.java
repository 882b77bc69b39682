/*
 * Guice module that overrides VirtualGraphModule's bindings. For each permission interface it
 * binds the @Decorate-qualified key to the real implementation and the unqualified key to the Pack
 * wrapper, which receives that @Decorate instance as its delegate. Every binding here is a
 * singleton.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.common.inject.Decorate;
import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.pack.replication.PackModule;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.SecuredVirtualGraphRegistry;
import com.selrobex.drasator.virtual.VirtualGraphModule;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevoke;
import com.selrobex.drasator.virtual.security.DataSourcePermissionGrantRevokeImpl;
import com.selrobex.drasator.virtual.security.VirtualPermissionGrantRevoke;
import com.selrobex.drasator.virtual.security.VirtualPermissionGrantRevokeImpl;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

@OverrideModule(VirtualGraphModule.class)
public final class PackVirtualGraphModule extends PackModule {

    @Override
    protected void configure() {
        // Both keys are needed: the wrapper's constructor can only be satisfied through the
        // @Decorate binding, and binding the plain key straight to the Impl would skip the
        // replication check.
        bind(DataSourcePermissionGrantRevoke.class).annotatedWith(Decorate.class).to(DataSourcePermissionGrantRevokeImpl.class).in(Singleton.class);
        bind(DataSourcePermissionGrantRevoke.class).to(PackDataSourcePermissionGrantRevoke.class).in(Singleton.class);

        bind(VirtualPermissionGrantRevoke.class).annotatedWith(Decorate.class).to(VirtualPermissionGrantRevokeImpl.class).in(Singleton.class);
        bind(VirtualPermissionGrantRevoke.class).to(PackVirtualPermissionGrantRevoke.class).in(Singleton.class);

        // The unqualified registry key goes to SecuredVirtualGraphRegistry, while the two named
        // keys below, whose names carry its prefix, bind ReplicatedVirtualGraphRegistry and
        // DefaultVirtualGraphRegistry separately.
        bind(VirtualGraphRegistry.class).to(SecuredVirtualGraphRegistry.class).in(Singleton.class);
        bind(VirtualGraphRegistry.class).annotatedWith(Names.named("SecuredVirtualGraphRegistry.unsecured")).to(ReplicatedVirtualGraphRegistry.class).in(Singleton.class);
        bind(VirtualGraphRegistry.class).annotatedWith(Names.named("SecuredVirtualGraphRegistry.default")).to(DefaultVirtualGraphRegistry.class).in(Singleton.class);
    }
}
