/*
 * Produces a new random UUID as a plain string literal, with no URN prefix. It takes no arguments.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import java.util.UUID;

import org.openrdf.model.Value;

/**
 * <p>The STRUUID function</p>
 */
public final class STRUUID extends AbstractFunction {

	@java.lang.SuppressWarnings("unchecked")
	public STRUUID() {
		super(0, new String[]{"STRUUID"});
	}

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        // randomUUID's toString gives the hyphenated form, which the tests parse back with
        // UUID.fromString.
        return Values.literal(UUID.randomUUID().toString());
    }
}
