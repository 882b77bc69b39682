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

/**
 * <p>Utilities for managing and sorting the set of modules which should be installed into the Drasator Injector
 * </p>
 *
 */
final class DrasatorModules {

	/**
	 * Throws even when called through reflection, so this utility class is never instantiated.
	 */
	private DrasatorModules() {
		throw new AssertionError();
	}

	public static Iterable<? extends Module> all() {
		return all(Predicates.<DrasatorModule>alwaysTrue());
	}

	/**
	 * Return all of the modules which should be loaded
	 *
	 * @param theEnabledPredicate a predicate which is used to determine which modules are enabled and which are not
	 * @return the modules which should be loaded
	 */
	public static Iterable<? extends Module> all(Predicate<DrasatorModule> theEnabledPredicate) {
		// we want modules marked with @OverrideModule to go last because they want to override the other modules.
		ClassToInstanceMap<Module> aModules = MutableClassToInstanceMap.create();
		// Maps are keyed by module class, so if several loaded instances share a class, only the
		// last one put is kept.
		ClassToInstanceMap<Module> aOverrides = MutableClassToInstanceMap.create();

		// sort of the modules into normal modules and modules with overrides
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

		// Without overrides the plain modules are returned unchanged. If nothing is enabled, this
		// is an empty collection.
		if (aOverrides.isEmpty()) {
			return aModules.values();
		}

		// we have overrides, so our result is actually a singleton, since we need to create a composite module
		return Collections.singleton(Modules.override(aModules.values()).with(aOverrides.values()));
	}

	/**
	 * Return a module which provides only a {@link File} binding for the {@code drasator.home} name.
	 *
	 * @param theHome the Drasator home directory
	 * @return an AbstractModule which provides the binding
	 */
	public static Module homeModule(final File theHome) {
		return new AbstractModule() {
			@Override
			protected void configure() {
				// Supplies the @Named("drasator.home") File that DrasatorLicense injects.
				bind(File.class).annotatedWith(Names.named("drasator.home")).toInstance(theHome);
			}
		};
	}
}
