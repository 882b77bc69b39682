/*
 * Adds up values with the numeric Add function, starting from an xsd:integer zero, and reports the
 * running total literal.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.numeric.Add;
import com.selrobex.drasator.plan.filter.functions.numeric.Multiply;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

final class Sum
	extends AbstractAggregateFunction {

	/**
	 * Starting at zero means an empty group sums to 0 rather than unbound.
	 */
	private Literal mSum = DrasatorValueFactory.instance().createLiteral(0L, DrasatorValueFactory.XSD.INTEGER);

	private final Add Add = new Add();
	private final Multiply Multiply = new Multiply();

	Sum(final boolean theDistinct, final ValueProvider theValueProvider) {
		super(theDistinct, theValueProvider);
	}

	protected Sum(final Sum theAggregate) {
		super(theAggregate);
	}

	@Override
	protected Value _getValue() {
		return mSum;
	}

	@Override
	protected void aggregate(final Value theValue, final long theMultiplicity) throws ValueProviderException {
		try {
			// A multiplicity above 1 scales the value first: value 4 with multiplicity 3 adds 12
			// in one step instead of three.
			if (theMultiplicity == 1L) {
				mSum = (Literal) Add.evaluate(mSum, theValue);
			}
			else {
				mSum = (Literal) Add.evaluate(mSum, Multiply.evaluate(theValue, Values.literal(theMultiplicity)));
			}
		}
		catch (FunctionEvaluationException e) {
			// Evaluation failures, such as adding a non-numeric value, come back as
			// ValueProviderException, the type callers of aggregate expect.
			throw new ValueProviderException(e);
		}
	}

	@Override
	public Sum copy() {
		// The field starts again at zero, so the copy does not carry this total.
		return new Sum(this);
	}
}
