/*
 * Guice module that adds GMean and Set to the multibound set of Aggregate implementations, each
 * bound as a singleton.
 */
package com.selrobex.drasator.plan.aggregates;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class AggregateFunctions extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), Aggregate.class)
                   .addBinding()
                   .to(GMean.class)
                   .in(Singleton.class);
        // Each newSetBinder call for Aggregate adds to the same multibound set.
        Multibinder.newSetBinder(binder(), Aggregate.class)
                   .addBinding()
                   .to(Set.class)
                   .in(Singleton.class);
    }

}
