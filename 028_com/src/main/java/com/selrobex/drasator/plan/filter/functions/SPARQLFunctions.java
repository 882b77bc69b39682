/*
 * Guice module that gathers function bindings by installing one sub-module per function family, so
 * that supplying this single module to an injector brings in all of them.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.aggregates.AggregateFunctions;
import com.selrobex.drasator.plan.filter.expr.MiscFunctions;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.DatetimeFunctions;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunctions;
import com.selrobex.drasator.plan.filter.functions.numeric.NumericFunctions;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunctions;
import com.selrobex.drasator.plan.filter.functions.string.StringFunctions;
import com.google.inject.AbstractModule;

/**
 * Aggregated bindings for all SPARQL functions.
 */
public final class SPARQLFunctions extends AbstractModule {
	@Override
	protected void configure() {
		install(new CastFunctions());
		install(new HashFunctions());
		install(new NumericFunctions());
		install(new DatetimeFunctions());
		install(new StringFunctions());
		install(new RDFTermFunctions());

		// Aggregates come from the plan's aggregates package rather than the filter functions
		// packages, but they are installed here so that one module covers both kinds.
		install(new AggregateFunctions());
		install(new MiscFunctions());
	}
}
