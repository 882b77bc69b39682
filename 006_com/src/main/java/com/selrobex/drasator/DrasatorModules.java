/*
 * Finds every DrasatorModule implementation through ServiceLoaders, keeps those the predicate
 * accepts, and sorts them by whether their class carries @OverrideModule. Without override modules
 * the ordinary ones are returned as they are; otherwise a single Guice module is returned in which
 * the override modules' bindings replace those of the ordinary ones. homeModule supplies the File
 * named "drasator.home" that DrasatorLicense's constructor injects.
 */
package com.selrobex.drasator;

import com.selrobex.common.inject.OverrideModule;
import com.selrobex.common.util.ServiceLoaders;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import java.io.File;
import java.util.Collections;

final class DrasatorModules {

	private DrasatorModules() {
		// Throwing here stops instantiation even through reflection.
		throw new AssertionError();
	}

	/**
	 * Return all Drasator {@link com.google.inject.Module} instances.
	 */
	public static Iterable<? extends Module> all() {
		return all(Predicates.<DrasatorModule>alwaysTrue());
	}

	/**
	 * @return all discovered {@link com.google.inject.Module} instances which are allowed by {@code theEnabledPredicate}.
	 */
	public static Iterable<? extends Module> all(final Predicate<DrasatorModule> theEnabledPredicate) {
		// Both maps are keyed by the module's class, so if two instances of the same class are
		// discovered, only the last one is kept.
		final ClassToInstanceMap<DrasatorModule> aModules = MutableClassToInstanceMap.create();
		final ClassToInstanceMap<DrasatorModule> aOverrides = MutableClassToInstanceMap.create();

		for (DrasatorModule aModule : ServiceLoaders.instancesOf(DrasatorModule.class)) {
			if (!theEnabledPredicate.apply(aModule)) {
				continue;
			}

			if (aModule.getClass().getAnnotation(OverrideModule.class) == null) {
				aModules.put(aModule.getClass(), aModule);
			}
			else {
				aOverrides.put(aModule.getClass(), aModule);
			}
		}

		if (aOverrides.isEmpty()) {
			return aModules.values();
		}
		else {
			// For example, if an ordinary module binds X and an override module also binds X, the
			// override's binding wins in the combined module.
			return Collections.singleton(Modules.override(aModules.values()).with(aOverrides.values()));
		}
	}

	/**
	 * Create a {@link com.google.inject.Module} which has the Drasator Home directory defined to be {@code theHome}
	 */
	public static Module homeModule(final File theHome) {
		return new AbstractModule() {
			protected void configure() {
				bind(File.class).annotatedWith(Names.named("drasator.home")).toInstance(theHome);
			}
		};
	}
}
