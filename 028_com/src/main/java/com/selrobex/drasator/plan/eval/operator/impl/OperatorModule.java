package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

/**
 * A {@link com.google.inject.Module} which should be included to support the operator model.
 */
public final class OperatorModule extends AbstractModule {
    @Override
    protected void configure() {
        // Both bindings are singleton-scoped, so each injector holds one Translator and one
        // SolutionFactory.
        bind(Translator.class).to(DefaultTranslator.class).in(Singleton.class);
        bind(SolutionFactory.class).to(LeanSolutionFactory.class).in(Singleton.class);
    }
}
