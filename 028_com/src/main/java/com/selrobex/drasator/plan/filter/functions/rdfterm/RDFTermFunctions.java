/*
 * Guice module that contributes the built-in term functions to a shared Set<Function> through a
 * Multibinder. Each line adds one class binding in Singleton scope. An injector built with this
 * module therefore creates one instance of each function, using its non-private no-argument
 * constructor, and hands them all out together in the injected set.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice Module to provide bindings for the built-in rdf term functions
 */
public final class RDFTermFunctions extends AbstractModule {
	/**
	 * Guice calls this when the module is installed. Calling newSetBinder repeatedly with the same
	 * binder and Function.class contributes to the same set rather than creating a new one, so
	 * every addBinding line lands in one collection.
	 */
	@Override
	protected void configure() {
		// To add a new function, append a line in this form; a class bound neither here nor in
		// another module never reaches the injected set, even if it implements Function.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(BNodeFunction.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Datatype.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IdentifierMD5.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IRIFunction.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsBNode.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsLiteral.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsNumeric.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsResource.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsIRI.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsStatement.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Lang.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(LocalName.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Namespace.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Str.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrDt.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(StrLang.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(STRUUID.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(UUIDFunction.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(IsValid.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(ArrayIndex.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Subject.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Predicate.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Object.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Graph.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(GetStatement.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SplitStatement.class).in(Singleton.class);
		// Length and Nodes implement StringFunction, not RDFTermFunction, yet they are bound here
		// as well; the set only requires the Function type.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Length.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Nodes.class).in(Singleton.class);
		
		// Any and All are contributed to the same Function set as the bindings above.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Any.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(All.class).in(Singleton.class);
	}
}
