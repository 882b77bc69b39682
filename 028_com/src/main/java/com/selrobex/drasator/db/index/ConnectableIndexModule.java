package com.selrobex.drasator.db.index;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.index.literals.ArrayLiteralIndex;
import com.selrobex.drasator.db.index.literals.ConnectableLiteralIndexFactory;
import com.selrobex.drasator.db.index.literals.LiteralIndex;
import com.selrobex.drasator.db.index.literals.LiteralIndexOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * A {@link AbstractModule Guice Module} for {@link ConnectableIndexFactory}.
 */
public final class ConnectableIndexModule extends AbstractModule {

    @Override
    protected void configure() {
        // Adds to the set of ConnectableFactory bindings rather than replacing other factories. A
        // single shared instance is used.
        Multibinder.newSetBinder(binder(), ConnectableFactory.class)
                .addBinding()
                .to(ConnectableIndexFactory.class)
                .in(Singleton.class);
        // the literal index beside the database's index (it indexes the properties the database's literal index option names)
        Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(ConnectableLiteralIndexFactory.class).in(Singleton.class);
        bind(LiteralIndex.LiteralIndexFactory.class).to(ArrayLiteralIndex.ArrayIndexBuilderFactory.class);
        MetaProperties.register(LiteralIndexOptions.class);
    }
}
