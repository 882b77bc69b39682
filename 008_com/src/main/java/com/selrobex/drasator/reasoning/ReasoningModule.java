/*
 * Guice module for reasoning: it registers the reasoning option metadata, binds ReasoningLimit to
 * the license-based limit, and adds the reasoner factory as a singleton to the set of connectable
 * factories.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class ReasoningModule extends AbstractDrasatorModule implements DrasatorModule {

    @Override
	protected void configure() {
        MetaProperties.register(ReasoningOptions.class);

        bind(ReasoningLimit.class).to(ReasoningLicenseLimit.class);

        // A set binder, so this factory joins others bound elsewhere instead of replacing them.
        Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(ConnectableReasonerFactory.class).in(Singleton.class);
    }
}
