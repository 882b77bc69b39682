/*
 * Registers two rotation strategy factories, one sized-based and one time-based, into a single
 * Guice set binding of FileRotationStrategyFactory, each as a singleton. Code injected with that
 * Set receives both.
 */
package com.selrobex.drasator.logging.impl;

import com.selrobex.drasator.logging.FileRotationStrategyFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>AbstractModule for binding various rotation services for rotating files (like audit and query logs).</p>
 *
 */
public final class RotatingLogModule extends AbstractModule {

	@Override
	protected void configure() {
        // Each newSetBinder call for the same type returns a binder to the same set, so these two
        // additions merge rather than replace each other.
        Multibinder.newSetBinder(binder(), FileRotationStrategyFactory.class)
            .addBinding()
            .to(SizeRotationStrategyFactory.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), FileRotationStrategyFactory.class)
            .addBinding()
            .to(TimeRotationStrategyFactory.class).in(Singleton.class);
	}

}
