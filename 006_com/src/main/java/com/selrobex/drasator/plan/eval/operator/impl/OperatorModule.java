/*
 * Binds Translator and SolutionFactory to DefaultTranslator and ArraySolution's factory as Guice
 * singletons, so each injector shares one instance of each.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * <p>The Guice module to set up the Operator framework.</p>
 */
public final class OperatorModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(Translator.class).to(DefaultTranslator.class).in(Singleton.class);
		bind(SolutionFactory.class).to(ArraySolution.ArraySolutionFactory.class).in(Singleton.class);
	}
}
