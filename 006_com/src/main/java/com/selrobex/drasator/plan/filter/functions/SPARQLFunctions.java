/*
 * A Guice module that gathers the bindings of the cast, hash, numeric, date-time, string, RDF-term
 * and AFN function modules, so FunctionRegistry can install them all at once.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.functions.afn.AFNFunctions;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.DatetimeFunctions;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunctions;
import com.selrobex.drasator.plan.filter.functions.numeric.NumericFunctions;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunctions;
import com.selrobex.drasator.plan.filter.functions.string.StringFunctions;
import com.google.inject.AbstractModule;

public final class SPARQLFunctions extends AbstractModule {

	protected void configure() {
		install(new CastFunctions());
		install(new HashFunctions());
		install(new NumericFunctions());
		install(new DatetimeFunctions());
		install(new StringFunctions());
		install(new RDFTermFunctions());

		// Installing each module here adds its Function bindings to the same binder that
		// FunctionRegistry's module uses.
		install(new AFNFunctions());
	}
}
