/*
 * Guice module that adds the string functions to the Set<Function> multibinding, binding each
 * class in Singleton scope so an injector holds one instance per class. Any other module that
 * binds into the Set<Function> multibinding adds to the same set.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Extending AbstractModule gives configure access to binder(); Guice calls configure when the
 * module is installed into an injector.
 */
public final class StringFunctions extends AbstractModule {
    @Override
    protected void configure() {
        // Each line calls newSetBinder again, and Guice hands back a binder for the same set every
        // time, so each addBinding adds one element rather than starting a new set.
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
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StartsWith.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrAfter.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrBefore.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLen.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Substring.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Translate.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UpperCase.class).in(Singleton.class);
        // TemplateFunction is registered like the others even though evaluating it throws; callers
        // can only use its getTemplateString.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(TemplateFunction.class).in(Singleton.class);

    }
}
