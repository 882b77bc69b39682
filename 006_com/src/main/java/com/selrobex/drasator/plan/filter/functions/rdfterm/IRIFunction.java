/*
 * Turns the second argument into a URI, using the first argument as a base. A URI comes back as is
 * and a blank node is rejected. A literal's label is first parsed on its own, and only when that
 * fails is it resolved against the base.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>The IRI function; a relative label is resolved against the base given as the first argument</p>
 */
public final class IRIFunction extends AbstractFunction {

	@java.lang.SuppressWarnings("unchecked")
	public IRIFunction() {
		// Exactly two arguments: the base, then the value to convert.
		super(2, new String[]{"IRIFunction"});
	}
	
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Value aBase = theArgs[0];
		Value aValue = theArgs[1];
		// The value is already a URI, so the base is not consulted.
		if(aValue instanceof URI) { 
			return aValue; 
		}
		if(aValue instanceof BNode) {
            throw new FunctionEvaluationException("Cannot convert a BNode into an IRI");
		}
		// Anything that is not a URI or a BNode is handled as a literal from here on.
		final Literal aLiteral = (Literal) aValue;
        URI aResult = null;
		try {
            aResult = Values.uri(aLiteral.getLabel());
		} catch (IllegalArgumentException e) {
			try {
                aResult = Values.uri(aBase.stringValue(), aLiteral.getLabel());
			} catch (IllegalArgumentException ex) {
                // When both attempts fail, the caller gets an evaluation error carrying the second
                // attempt's message.
                throw new FunctionEvaluationException(ex.getMessage());
			}
		}
		return aResult;
	}
}
