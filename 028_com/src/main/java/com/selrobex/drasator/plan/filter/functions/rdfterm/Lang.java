package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * <p>Implementation of the SPARQL function:</p>
 * <p><code>Lang(Node)</code>: Return the language tag of the <code>Node</code> if it is a literal (an empty string if it has none). Otherwise, return an error</p>
 */
public final class Lang extends AbstractFunction implements RDFTermFunction {

	Lang() {
		super(1, "Lang");
	}
	
	public Lang(final Expression theArg) {
		this();
		
		setArgs(Lists.newArrayList(theArg));
	}
	private Lang(Lang theExpr) {
		super(theExpr);
	}
	
	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		Value aValue = theValues[0];

		// A null argument gives an error, as in Namespace.
		if (aValue == null) {
			return ValueOrError.Error;
		}
		else if (aValue instanceof Literal) {
			Literal aLit = (Literal) aValue;
			// A literal without a language tag yields an empty string literal, not an error. For
			// example, "chat"@fr gives "fr" and plain "chat" gives "".
			return ValueOrError.General.of(Values.literal(aLit.lang().orElse("")));
		}
		else {
			// IRIs, blank nodes and other non-literals are an error.
			return ValueOrError.Error;
		}
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Lang copy() {
		return new Lang(this);
	}
}
