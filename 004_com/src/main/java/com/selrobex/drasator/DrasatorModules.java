/*
 * Builds the Guice modules that make up Drasator. all loads every DrasatorModule through the
 * service loader and keeps those the predicate accepts. It splits them into plain modules and
 * modules annotated with OverrideModule. When any override is present, the result is a single
 * module in which the override bindings replace the plain ones. The homeModule helpers bind the
 * named home directory, and optionally the configuration, that other components such as
 * DrasatorLicense inject.
 */
package com.selrobex.drasator;

import com.selrobex.common.inject.OverrideModule;
import com.selrobex.common.util.ServiceLoaders;
import com.google.common.collect.MutableClassToInstanceMap;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import java.io.File;
import java.util.Collections;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates modules that register Guice bindings for Drasator
 */
final class DrasatorModules {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorModules.class);

	private DrasatorModules() {
		// Only static factories are offered, so instantiation fails even through reflection.
		throw new AssertionError();
	}

	public static Iterable<? extends Module> all() {
		// Accepts every discovered module, whatever isEnabled would report.
		return all($ -> true);
	}

	public static Iterable<? extends Module> all(final Predicate<DrasatorModule> theEnabledPredicate) {

		// The maps are keyed by module class, so two instances of the same class collapse into the
		// one put last.
		final MutableClassToInstanceMap<DrasatorModule> aMap = MutableClassToInstanceMap.create();
        final MutableClassToInstanceMap<DrasatorModule> aOverrideMap = MutableClassToInstanceMap.create();

        for (DrasatorModule aModule : ServiceLoaders.instancesOf(DrasatorModule.class)) {
            if (theEnabledPredicate.test(aModule)) {
                LOGGER.debug("Will load module: {}", aModule.getClass());
                if (aModule.getClass().getAnnotation(OverrideModule.class) == null) {
                    aMap.put(aModule.getClass(), aModule);
                } else {
                    aOverrideMap.put(aModule.getClass(), aModule);
                }
            } else {
                LOGGER.debug("Skipping disabled module: {}", aModule.getClass());
            }
        }
        if (aOverrideMap.isEmpty()) {
            // With no overrides, the plain modules are returned as they are, one entry per class.
            return aMap.values();
        }
        // Modules.override lets bindings from the annotated modules replace same-keyed bindings
        // from the plain ones instead of failing as duplicate bindings.
        return Collections.singleton(Modules.override(aMap.values()).with(aOverrideMap.values()));
	}

	public static Module homeModule(final File theHome) {
		return new AbstractModule() {
			@Override
			protected void configure() {
				// This named binding is the home directory injected by the DrasatorLicense
				// constructor.
				bind(File.class).annotatedWith(Names.named("drasator.home")).toInstance(theHome);
			}
		};
	}

    /**
     * Binds the configuration along with the home directory so the configuration can be injected
     * directly.
     */
    public static Module homeModule(final File theHome, final DrasatorConfiguration theConfig) {
        return new AbstractModule() {
            @Override
            protected void configure() {
                bind(File.class).annotatedWith(Names.named("drasator.home")).toInstance(theHome);
                bind(DrasatorConfiguration.class).toInstance(theConfig);
            }
        };
    }

}
