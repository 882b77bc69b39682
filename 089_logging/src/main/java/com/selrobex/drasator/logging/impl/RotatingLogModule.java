/*
 * Guice module that adds the size and time rotation strategy factories, each as a singleton, to
 * the injectable set of FileRotationStrategyFactory.
 */
package com.selrobex.drasator.logging.impl;

import com.selrobex.drasator.logging.FileRotationStrategyFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class RotatingLogModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), FileRotationStrategyFactory.class).addBinding().to(SizeRotationStrategyFactory.class).in(Singleton.class);
		// Calling newSetBinder again for the same type adds to the same set.
		Multibinder.newSetBinder(binder(), FileRotationStrategyFactory.class).addBinding().to(TimeRotationStrategyFactory.class).in(Singleton.class);
	}
}
