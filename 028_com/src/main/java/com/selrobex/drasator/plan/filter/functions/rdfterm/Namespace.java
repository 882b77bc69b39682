package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Implementation of the SPARQL function:</p>
 * <p><code>Namespace(Node)</code>: Return a literal with the namespace portion of the <code>Node</code> if it is a URI. Otherwise, return an error</p>
 */
public final class Namespace extends AbstractFunction implements RDFTermFunction {

	public Namespace() {
		// Declares one argument, reachable by three names that parallel LocalName's aliases.
		super(1, DrasatorFunctions.namespace.toString(), "tag:drasator:api:namespace", "http://jena.hpl.hp.com/ARQ/function#namespace");
	}
	
	public Namespace(final Expression theArg) {
		this();
		
		setArgs(Lists.newArrayList(theArg));
	}
	private Namespace(Namespace theExpr) {
		super(theExpr);
	}
	
	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		Value aValue = theValues[0];

		if (aValue == null) {
			// Null gives Error here, as in Lang and LocalName.
			return ValueOrError.Error;
		}
		else if (aValue instanceof IRI) {
			IRI aIRI = (IRI) aValue;
			// Only IRIs are accepted. The result of IRI.namespace() is returned as a plain string
			// literal.
			return ValueOrError.General.of(Values.literal(aIRI.namespace()));
		}
		else {
			// Literals and blank nodes are an error.
			return ValueOrError.Error;
		}
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Namespace copy() {
		return new Namespace(this);
	}
}
