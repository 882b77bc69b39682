/*
 * Guice wiring for text search. It registers the search option metadata, binds the concurrent
 * indexing strategy, the object-centric describe and the document index factory, and builds an
 * assisted-inject SearchSupport factory from the same two implementations. It then adds the
 * text-match property function and a search connectable factory to shared multibinder sets.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.DrasatorModule;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.plan.PropertyFunction;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.plan.describe.ObjectCentricDescribe;
import com.selrobex.drasator.search.ConnectableSearchIndexFactory;
import com.selrobex.drasator.search.IndexingStrategy;
import com.selrobex.drasator.search.SearchIndexFactory;
import com.selrobex.drasator.search.SearchOptions;
import com.selrobex.drasator.search.SearchSupport;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

public final class WaldoModule extends AbstractDrasatorModule implements DrasatorModule {

	@Override
	@SuppressWarnings("unchecked")
	protected void configure() {
		MetaProperties.register(SearchOptions.class);

    // Held in one local so the plain binding and the assisted factory below always use the same
    // indexing strategy class.
    final Class<? extends IndexingStrategy> aIndexingStrategy = ConcurrentIndexingStrategy.class;
		
		bind(IndexingStrategy.class).to(aIndexingStrategy);
		bind(DescribeStrategy.class).toInstance(ObjectCentricDescribe.Instance);
		bind(SearchIndexFactory.class).to(DocumentSearchIndexFactory.class);
    install(new FactoryModuleBuilder()
	            .implement(IndexingStrategy.class, aIndexingStrategy)
	            .implement(SearchIndexFactory.class, DocumentSearchIndexFactory.class)
	            .build(SearchSupport.class));
	
		Multibinder.newSetBinder(binder(), PropertyFunction.class)
		        .addBinding().to(WaldoPropertyFunction.class);
		
		bind(SearchLimit.class).to(SearchLicenseLimit.class);
		
		// Multibinder adds to a set that other modules can also contribute to, and the Singleton
		// scope keeps one factory per injector.
		Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(ConnectableSearchIndexFactory.class).in(Singleton.class);
	}
}
