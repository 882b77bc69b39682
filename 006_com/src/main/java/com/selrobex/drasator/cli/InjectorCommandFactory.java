/*
 * Creates command objects for the airlift parser: Help always comes from airlift's default
 * factory, and every other type comes from the Guice injector. If Guice fails, the default factory
 * is tried instead, and if that also fails the original Guice exception is rethrown, not the
 * second one.
 */
package com.selrobex.drasator.cli;

import com.google.common.base.Throwables;
import com.google.inject.Injector;

import io.airlift.command.CommandFactory;
import io.airlift.command.CommandFactoryDefault;
import io.airlift.command.Help;

/**
 * A {@link com.google.inject.Injector} aware {@link io.airlift.command.CommandFactory} which
 * is used to bind and inject all of the arguments into the Commands.
 */
public final class InjectorCommandFactory<C> implements CommandFactory<C> {
	private final Injector						mInjector;
	private final CommandFactoryDefault<C>	mDefaultCommandFactory	= new CommandFactoryDefault<C>();

	public InjectorCommandFactory(Injector theInjector) {
		mInjector = theInjector;
	}

	@Override
	public C createInstance(Class<?> theType) {
		try {
			if (Help.class.equals(theType)) {
				return mDefaultCommandFactory.createInstance(theType);
			}
			else {
				return (C) mInjector.getInstance(theType);
			}
		}
		catch (Exception e) {
			try {
				return mDefaultCommandFactory.createInstance(theType);
			}
			catch (Exception e1) {
				throw Throwables.propagate(e);
			}
		}
	}
}
