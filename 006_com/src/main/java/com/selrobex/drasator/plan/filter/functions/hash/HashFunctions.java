/*
 * Guice module that adds each hash function class to the set of Function bindings, with one shared
 * instance per class. Every newSetBinder call for the same binder and Function type contributes to
 * one set, so another hash function needs only one more line like these.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>Hashing functions</p>
 *
 */
public final class HashFunctions extends AbstractModule {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MD5.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA1.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA256.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA384.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA512.class).in(Singleton.class);
	}
}
