/*
 * Guice module that contributes sixteen string filter functions, from concatenation and case
 * changes to substring and translate, to the multibound set of Function. Each one is bound in
 * singleton scope, so an injector creates one instance of each and shares it. Other modules can
 * add to the same set, and whatever injects Set<Function> receives the union.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Guice module which registers the string filter functions.</p>
 *
 */
public final class StringFunctions extends AbstractModule {
    /**
     * @see com.google.inject.AbstractModule#configure()
     */
    @Override
    protected void configure() {
        // Each line calls newSetBinder afresh, and Guice treats repeated calls for the same binder
        // and Function type as one set. A new function therefore needs only another line like
        // these, plus a constructor Guice can use on its class.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Concat.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Contains.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ContainsIgnoreCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EncodeForURI.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EndsWith.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EqualsIgnoreCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(LowerCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(NormalizeSpace.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Replace.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StartsWith.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrAfter.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrBefore.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLen.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Substring.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Translate.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UpperCase.class).in(Singleton.class);
    }
}
