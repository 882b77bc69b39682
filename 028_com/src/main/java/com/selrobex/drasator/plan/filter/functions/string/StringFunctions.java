/*
 * A Guice module that registers twenty string function implementations into one shared set of
 * Function bindings, each in singleton scope. Whatever injects that set gets a single instance of
 * every class bound below, so a new string function becomes available by adding one more line of
 * the same shape.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Module for string functions.</p>
 *
 */
public final class StringFunctions extends AbstractModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // Each call to newSetBinder with the same binder and Function.class adds to the same
        // multibound set rather than creating a new one, so these lines can each call it again.
        // Guice keeps the set's iteration order consistent with the order of these bindings.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Concat.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Contains.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ContainsIgnoreCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EncodeForURI.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EndsWith.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(EqualsIgnoreCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(LangMatches.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(LowerCase.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(NormalizeSpace.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Regex.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Replace.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Split.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StartsWith.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrAfter.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrBefore.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLen.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Substring.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Translate.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UpperCase.class).in(Singleton.class);
        // TemplateFunction is registered like the others, but its evaluation always throws;
        // callers read it through getTemplateString instead of evaluating it.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(TemplateFunction.class).in(Singleton.class);
    }
}
