/*
 * A Guice module that adds each RDF term function class to the shared set of Function bindings.
 * Every call to Multibinder.newSetBinder for Function.class in the same binder adds to one
 * Set<Function>, so the eighteen classes listed here join whatever other modules contribute to
 * that set. Each class is bound in singleton scope, so one injector hands out one instance of
 * each.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Function category for "RDF Term" functions</p>
 *
 */
public final class RDFTermFunctions extends AbstractModule {

    /**
     * Guice calls this once when the module is installed; bindings take effect only when the
     * injector is created, so nothing here instantiates a function.
     */
    @Override
    protected void configure() {
        // Each block has the same shape: obtain the set binder, add an entry, point it at an
        // implementation class and scope it as a singleton. A further function is added by
        // repeating the block with its class.
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(BNodeFunction.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(Datatype.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(IdentifierMD5.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(IRIFunction.class)
                   .in(Singleton.class);

        // IsBNode and IsIRI are registered by class alone, so their names, such as IsIRI and
        // IsURI, come from their constructors, not from this module.
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(IsBNode.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(IsLiteral.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(IsNumeric.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(IsResource.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(IsIRI.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(Lang.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(LocalName.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(Namespace.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(Str.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(StrDt.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(StrLang.class)
                   .in(Singleton.class);

        // STRUUID and UUIDFunction are separate bindings, so each gets its own singleton in the
        // set.
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(STRUUID.class)
                   .in(Singleton.class);

        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(UUIDFunction.class)
                   .in(Singleton.class);

        // isValid is registered through this module like the SPARQL term functions, although it
        // has only a Drasator name.
        Multibinder.newSetBinder(binder(), Function.class)
                   .addBinding()
                   .to(IsValid.class)
                   .in(Singleton.class);
    }
}
