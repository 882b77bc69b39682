/*
 * Guice module that adds the five hash function classes to the Function set binding, so an
 * injector built with it includes them in the injected Set<Function>.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Single module for configuring all of the hash functions</p>
 *
 */
public final class HashFunctions extends AbstractModule {

	protected void configure() {
		// Each newSetBinder call for the same binder and type returns the same multibinder, so the
		// five lines fill one set. Singleton scope gives one instance per injector.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MD5.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA1.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA256.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA384.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA512.class).in(Singleton.class);
	}
}
