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
 * <p><code>LocalName(Node)</code>: Return a literal with the localName portion of the <code>Node</code> if it is a URI. Otherwise, return an error</p>
 */
public final class LocalName extends AbstractFunction implements RDFTermFunction {

	public LocalName() {
		// Declares one argument, callable by the DrasatorFunctions name, a tag alias and an
		// external function IRI.
		super(1, DrasatorFunctions.localname.toString(), "tag:drasator:api:localname", "http://jena.hpl.hp.com/ARQ/function#localname");
	}
	
	public LocalName(final Expression theArg) {
		this();
		
		setArgs(Lists.newArrayList(theArg));
	}
	private LocalName(LocalName theExpr) {
		super(theExpr);
	}
	
	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		Value aValue = theValues[0];

		// A null argument gives an error, as in Namespace.
		if (aValue == null) {
			return ValueOrError.Error;
		}
		else if (aValue instanceof IRI) {
			IRI aIRI = (IRI) aValue;
			// Only IRIs are accepted. The result of IRI.localName() is wrapped as a plain string
			// literal.
			return ValueOrError.General.of(Values.literal(aIRI.localName()));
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
	public LocalName copy() {
		return new LocalName(this);
	}
	
}
