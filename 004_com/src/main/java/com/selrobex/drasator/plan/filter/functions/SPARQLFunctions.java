/*
 * Guice module gathering the built-in function groups: casts, hashes, numeric, date-time, string
 * and RDF-term functions, plus aggregates. The registry installs it inside its full module, and
 * uses it alone as the fallback when that module cannot be created.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.aggregates.AggregateFunctions;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.DatetimeFunctions;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunctions;
import com.selrobex.drasator.plan.filter.functions.numeric.NumericFunctions;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunctions;
import com.selrobex.drasator.plan.filter.functions.string.StringFunctions;
import com.google.inject.AbstractModule;

/**
 * Bind the SPARQL functions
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
		install(new AggregateFunctions());
	}
}
