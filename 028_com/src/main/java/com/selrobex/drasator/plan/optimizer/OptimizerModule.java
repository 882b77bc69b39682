/*
 * Guice module binding JoinOrderOptimizer to HeuristicJoinOrderOptimizer. One injector is built
 * when the class loads, and getJoinOrderOptimizer asks it for an instance on each call.
 */
package com.selrobex.drasator.plan.optimizer;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

final class OptimizerModule extends AbstractModule {

	private OptimizerModule() {
	}

	@Override
	protected void configure() {
		bind(JoinOrderOptimizer.class).to(HeuristicJoinOrderOptimizer.class);
	}

	private static Injector injector = Guice.createInjector(new Module[] { new OptimizerModule() });

	static JoinOrderOptimizer getJoinOrderOptimizer() {
		return injector.getInstance(JoinOrderOptimizer.class);
	}
}
