/*
 * Implements the xsd:double cast. Plain strings are parsed by EvalUtil.doubleValue, doubles are
 * returned unchanged, booleans become 1.0 or 0.0, and other numeric literals are converted through
 * their double value. URIs, other datatypes and unparseable strings throw
 * FunctionEvaluationException. Like DecimalCast, it is a singleton only through its binding in
 * CastFunctions.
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

final class DoubleCast extends AbstractFunction {

	DoubleCast() {
		super(1, XMLSchema.DOUBLE.stringValue());
	}

	@Override
	public String toString() {
		return "xsd:double";
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		Value aValue = theArgs[0];
		Value aResultValue = null;
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			final URI aDatatype = aLiteral.getDatatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				Optional<Double> aResult = EvalUtil.doubleValue(aLiteral.getLabel());
				// An unparseable label leaves the result null, and the cast fails at the end.
				if (aResult.isPresent()) {
					aResultValue = DrasatorValueFactory.instance().createLiteral(aResult.get());
				}
			}
			else if (aDatatype != null) {
				if (aDatatype.equals(XMLSchema.DOUBLE)) {
					aResultValue = aLiteral;
				}
				else if (aDatatype.equals(XMLSchema.BOOLEAN)) {
					aResultValue = aLiteral.booleanValue() ? DrasatorValueFactory.instance().createLiteral(1.0) : DrasatorValueFactory.instance().createLiteral(0.0);
				}
				else if (EvalUtil.isNumericDatatype(aDatatype)) {
					// The conversion goes through Literal.doubleValue, so a long or decimal with
					// more precision than a double is rounded. The tests expect 12L to give the
					// label "12.0".
					aResultValue = DrasatorValueFactory.instance().createLiteral(aLiteral.doubleValue());
				}
			}
		}
		if (aResultValue == null) {
			throw new FunctionEvaluationException("Invalid argument to xsd:double cast function: " + aValue);
		}
		return aResultValue;
	}
}
