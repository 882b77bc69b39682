/*
 * Guice wiring for the GraphQL feature: registers GraphQLOptions with MetaProperties, adds
 * GraphQLKernelEventHandler to the KernelExtension set, and binds GraphQLSchemaStore to the
 * index-backed GraphQLSchemaIndexStore.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.multibindings.Multibinder;

public class GraphQLModule extends AbstractDrasatorModule {

 

    @Override
    protected void configure() {
    	MetaProperties.register(GraphQLOptions.class);
        Multibinder.newSetBinder(binder(), KernelExtension.class).addBinding().to(GraphQLKernelEventHandler.class);

        bind (GraphQLSchemaStore.class).to(GraphQLSchemaIndexStore.class);
    }
    
    
    
}
