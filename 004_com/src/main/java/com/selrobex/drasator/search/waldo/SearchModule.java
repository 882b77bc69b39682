/*
 * Wires the search layer into Guice: index-factory and limit interfaces are bound to concrete
 * classes, and the analyzer factory gets a default that plugins may replace. Each binding takes
 * effect when an injector is built with this module.
 */
package com.selrobex.drasator.search.waldo;

import com.selrobex.common.util.ServiceLoaders;
import com.selrobex.drasator.search.AnalyzerFactory;
import com.selrobex.drasator.search.SearchIndexFactory;
import com.google.inject.AbstractModule;
import com.google.inject.util.Modules;

import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * <p>Module for configuring Search Indexing and making the indexes available to injection.</p>
 */
public final class SearchModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SearchIndexFactory.class).to(DocumentSearchIndexFactory.class);

        bind(SearchLimit.class).to(SearchLicenseLimit.class);

        // The inner module binds a StandardAnalyzer default; any AnalyzerFactory class found by
        // the service loader replaces it, while finding none keeps the default. Binding the same
        // key twice in one module fails at injector creation, so at most one class should be
        // found.
        install(Modules.override(new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(AnalyzerFactory.class).toInstance(() -> new StandardAnalyzer());
                    }
                }).with(new AbstractModule() {
                            @Override
                            protected void configure() {
                                for (Class<? extends AnalyzerFactory> aClass : ServiceLoaders.classesOf(AnalyzerFactory.class)) {
                                    bind(AnalyzerFactory.class).to(aClass);
                                }
                            }
                        })
        );
    }
}
