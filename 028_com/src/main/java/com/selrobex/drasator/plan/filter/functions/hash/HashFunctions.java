/*
 * Guice module that adds each hash function class to the shared set of Function bindings, each as
 * a singleton. Whoever injects the set therefore shares one instance per hash.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice module for registering all hash functions
 */
public final class HashFunctions extends AbstractModule {
	/**
	 * Each newSetBinder call with the same binder and the Function type adds to the same set.
	 * These bindings therefore accumulate rather than replace one another.
	 */
	@Override
	protected void configure() {
		//bind these as a set
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MD5.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA1.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA256.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA384.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SHA512.class).in(Singleton.class);

		// The 64-bit OpenHFT-based hashes join the same set as the Guava digests.
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Murmur3HashFunction.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), Function.class).addBinding().to(XxHashFunction.class).in(Singleton.class);
	}
}
