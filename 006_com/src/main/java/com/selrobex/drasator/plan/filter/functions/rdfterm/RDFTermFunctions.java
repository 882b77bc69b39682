/*
 * Registers each RDF term function with Guice as a singleton member of the Set<Function>
 * multibinding. Code that injects Set<Function> receives these seven along with any other
 * contributions to that same multibinding. A new function class in this group is injected only if
 * it is added here.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module binding all RDF term functions as singletons</p>
 */
public final class RDFTermFunctions extends AbstractModule {
    @Override
    protected void configure() {
        // Each newSetBinder call for Function.class refers to the same set, so repeating it on
        // every line adds a member rather than replacing the set. Singleton scope gives one
        // instance of each function class per injector.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(BNodeFunction.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IRIFunction.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsNumeric.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrDt.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLang.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(STRUUID.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UUIDFunction.class).in(Singleton.class);
    }
}
