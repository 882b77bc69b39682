/*
 * Guice bindings make DefaultTranslator the Translator and ArraySolutionFactory the
 * SolutionFactory, each as a singleton shared by all injections from one injector.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * The guice module for binding operator classes
 */
public final class OperatorModule extends AbstractModule {

	@Override
	protected void configure() {
		bind(Translator.class).to(DefaultTranslator.class).in(Singleton.class);
		bind(SolutionFactory.class).to(ArraySolutionFactory.class).in(Singleton.class);
	}
}
