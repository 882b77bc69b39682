/*
 * Makes the ICV module hand out replicated constraint databases instead of plain ones. The plain
 * provider stays bound under a decorated key, and the default key is bound to the replicating
 * wrapper that consumes it.
 */
package com.selrobex.drasator.pack.icv;

import com.selrobex.common.inject.Decorate;
import com.selrobex.common.inject.OverrideModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.icv.ConstraintDbProvider;
import com.selrobex.drasator.icv.ConstraintDbProviderImpl;
import com.selrobex.drasator.icv.ICVModule;
import com.selrobex.drasator.pack.replication.PackModule;

/**
 * Takes the place of ICVModule's bindings, so both bindings below win over that module's.
 */
@OverrideModule(ICVModule.class)
public final class PackICVModule extends PackModule implements DrasatorModule {
    @Override
    protected void configure() {
        // The decorated key is what ReplicatedConstraintDbProvider injects as its inner provider.
        bind(ConstraintDbProvider.class).annotatedWith(Decorate.class)
              .to(ConstraintDbProviderImpl.class);

        bind(ConstraintDbProvider.class).to(ReplicatedConstraintDbProvider.class);
    }
}
