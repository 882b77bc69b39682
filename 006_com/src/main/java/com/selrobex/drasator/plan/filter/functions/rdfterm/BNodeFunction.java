/*
 * Builds a blank node. With no argument it creates a fresh one; with one string literal it uses
 * that literal's label as the node ID.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>The BNODE function</p>
 */
public final class BNodeFunction extends AbstractFunction {
	
	@java.lang.SuppressWarnings("unchecked")
	public BNodeFunction() {
        // Range.closed(0, 1) accepts zero or one argument, and the tests expect a call with two
        // arguments to be rejected.
        super(Range.closed(0, 1), new String[]{"BNODE"});
    }
	
	@Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        // The null check and the empty check both cover a call with no arguments, however the
        // varargs array arrives.
        if (theArgs == null || theArgs.length == 0) {
	        return Values.bnode();
        }
        
        // The tests expect a URI here to throw. A literal "bnodeid" yields a node whose ID is
        // "bnodeid".
        final String aId = assertStringLiteral(theArgs[0]).getLabel();
        return Values.bnode(aId);
	}		
}
