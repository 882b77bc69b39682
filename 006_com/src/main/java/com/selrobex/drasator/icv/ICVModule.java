/*
 * Guice module that wires the ICV feature into the server. It adds a kernel extension and a
 * connectable factory to shared sets, binds the limit and constraint-db interfaces to their
 * implementations, and registers the constraints security resource type.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.icv.security.ICVResourceType;
import com.selrobex.drasator.security.GenericSecurityResourceType;
import com.selrobex.drasator.security.GenericSecurityResourceTypeRegistry;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

public final class ICVModule extends AbstractDrasatorModule implements DrasatorModule {

	public ICVModule() {

	}

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), KernelExtension.class)
		           .addBinding().to(ICVKernelEventHandler.class).in(Singleton.class);

		bind(ICVLimit.class).to(ICVLicenseLimit.class);

		bind(ConstraintDbProvider.class).to(ConstraintDbProviderImpl.class);

		Multibinder.newSetBinder(binder(), ConnectableFactory.class)
		           .addBinding().to(ConnectableICVFactory.class).in(Singleton.class);

		// The named qualifier puts this entry in the set bound under db.resources, which is
		// separate from any unqualified set of the same type.
		Multibinder.newSetBinder(binder(), GenericSecurityResourceType.class, Names.named("db.resources"))
		           .addBinding().toInstance(ICVResourceType.CONSTRAINTS);

		GenericSecurityResourceTypeRegistry.register(ICVResourceType.CONSTRAINTS);

	}
}
