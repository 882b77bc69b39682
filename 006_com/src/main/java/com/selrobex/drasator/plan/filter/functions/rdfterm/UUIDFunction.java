/*
 * Produces a new random UUID as a URI of the form "urn:uuid:" followed by the UUID. It takes no
 * arguments.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import java.util.UUID;

import org.openrdf.model.Value;

/**
 * <p>The UUID function</p>
 */
public final class UUIDFunction extends AbstractFunction {
	
	@java.lang.SuppressWarnings("unchecked")
	public UUIDFunction() {
		super(0, new String[]{"UUID"});
	}
	
	@Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        // Unlike STRUUID, the result is a URI rather than a literal. Each call draws a new random
        // UUID.
        return Values.uri("urn:uuid:" + UUID.randomUUID().toString());
	}		
}
