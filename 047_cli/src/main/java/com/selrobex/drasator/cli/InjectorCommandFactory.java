package com.selrobex.drasator.cli;

import com.google.common.base.Throwables;
import com.google.inject.Injector;

import io.airlift.command.CommandFactory;
import io.airlift.command.CommandFactoryDefault;
import io.airlift.command.Help;

/**
 * <p>A {@link CommandFactory} that will use a {@link Injector injector} to create instances of
 * commands, so dependency injection can be used.  If the command cannot be created
 * using the provided injector, the default instance is then tried.</p>
 */
public final class InjectorCommandFactory<C> implements CommandFactory<C> {

	/**
	 * The injector to use to create instances
	 */
	private final Injector mInjector;

	/**
	 * The default command factory
	 */
	private final CommandFactoryDefault<C> mDefaultCommandFactory = new CommandFactoryDefault<>();

	public InjectorCommandFactory(final Injector theInjector) {
		mInjector = theInjector;
	}

	@Override
	@SuppressWarnings("unchecked")
	public C createInstance(final Class<?> theType) {
		try {
			// Help is always created by the default factory
			if (Help.class.equals(theType)) {
				return mDefaultCommandFactory.createInstance(theType);
			}
			// Any failure from the injector falls through to the default factory below.
			return (C) mInjector.getInstance(theType);
		}
		catch (Exception e) {
			// If the default factory also fails, the injector's original exception is rethrown. A
			// checked exception is wrapped in a RuntimeException.
			try {
				return mDefaultCommandFactory.createInstance(theType);
			}
			catch (Exception ioe) {
				// throw the original
				throw Throwables.propagate(e);
			}
		}
	}
}
