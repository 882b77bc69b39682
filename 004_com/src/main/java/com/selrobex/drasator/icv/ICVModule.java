/*
 * Wires the integrity constraint validation component into Guice: it registers ICVOptions as meta
 * properties, binds ICVLimit to ICVLicenseLimit and ConstraintDbProvider to
 * ConstraintDbProviderImpl, adds ConnectableICVFactory to the shared ConnectableFactory set, and
 * registers the constraints security resource type.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.icv.security.ICVResourceType;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module for the Integrity Constraint Validation component</p>
 *
 */
public final class ICVModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
    protected void configure() {
        MetaProperties.register(ICVOptions.class);

        bind(ICVLimit.class).to(ICVLicenseLimit.class);
        bind(ConstraintDbProvider.class).to(ConstraintDbProviderImpl.class);

        // Multibinder contributes one singleton entry to a set that other modules can also add to.
        Multibinder.newSetBinder(binder(), ConnectableFactory.class)
                .addBinding()
                .to(ConnectableICVFactory.class)
                .in(Singleton.class);

        SecurityResourceTypes.register(ICVResourceType.CONSTRAINTS);
    }
}
