/*
 * Converts one RDF value to an xsd:integer literal using the same chain as the float cast. String
 * literals are parsed, integer literals pass through, booleans map to "1" or "0", integer-derived
 * datatypes keep their exact BigInteger value, and any other numeric type is truncated through a
 * double. A null result at the end becomes a FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.base.Optional;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

final class IntegerCast extends AbstractFunction {

	IntegerCast() {
		super(1, XMLSchema.INTEGER.stringValue());
	}

	@Override
	public String toString() {
		return "xsd:integer";
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		Value aValue = theArgs[0];
		Value aResultValue = null;
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			URI aDatatype = aLiteral.getDatatype();
			// A string whose label does not parse as an int leaves the Optional absent, so no
			// branch sets a result and the cast fails.
			if (EvalUtil.isStringLiteral(aLiteral)) {
				Optional<Integer> aResult = EvalUtil.intValue(aLiteral.getLabel());
				if (aResult.isPresent()) {
					aResultValue = DrasatorValueFactory.instance().createLiteral(aResult.get(), XMLSchema.INTEGER);
				}
			}
			else if (aDatatype != null) {
				if (aDatatype.equals(XMLSchema.INTEGER)) {
					aResultValue = aLiteral;
				}
				else if (aDatatype.equals(XMLSchema.BOOLEAN)) {
					aResultValue = (aLiteral.booleanValue()) ? DrasatorValueFactory.instance().createLiteral("1", XMLSchema.INTEGER) : DrasatorValueFactory.instance().createLiteral("0", XMLSchema.INTEGER);
				}
				else if (EvalUtil.isIntegerDatatype(aDatatype)) {
					// This test must come before the general numeric one, so that integer subtypes
					// keep full BigInteger precision instead of passing through the int-sized
					// double path; an xsd:long "9999999999" stays 9999999999.
					aResultValue = DrasatorValueFactory.instance().createLiteral(aLiteral.integerValue().toString(), XMLSchema.INTEGER);
				}
				else if (EvalUtil.isNumericDatatype(aDatatype)) {
					// The Java (int) cast truncates toward zero and saturates, so 3.7 gives 3,
					// -3.7 gives -3, 1e20 gives Integer.MAX_VALUE and NaN gives 0.
					aResultValue = DrasatorValueFactory.instance().createLiteral((int)aLiteral.doubleValue(), XMLSchema.INTEGER);
				}
			}
		}

		if (aResultValue == null) {
			throw new FunctionEvaluationException("Invalid argument to xsd:integer cast function: " + aValue);
		}

		return aResultValue;
	}
}
