/*
 * Guice module that adds GMean as a singleton to the multibound set of Aggregate implementations,
 * so it is injected alongside any other bound aggregates.
 */
package com.selrobex.drasator.plan.aggregates;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds aggregate functions to their implementations.
 */
public final class AggregateFunctions extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), Aggregate.class).addBinding().to(GMean.class).in(Singleton.class);
    }
}
