/*
 * Implements the xsd:dateTime cast. A plain string literal that EvalUtil.isValidDateTime accepts
 * is converted by EvalUtil.toDateTime into a new xsd:dateTime literal, and an xsd:dateTime literal
 * is returned as it is. Every other argument, null included, throws FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.inject.Singleton;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

@Singleton
final class DateTimeCast extends AbstractFunction {

	public DateTimeCast() {
		super(1, XMLSchema.DATETIME.stringValue());
	}

	@Override
	public String toString() {
		return "xsd:dateTime";
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		Value aValue = theArgs[0];
		Value aResultValue = null;
		// No separate null check is needed: null fails instanceof and reaches the error with
		// "null" in the message.
		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;
			final URI aDatatype = aLiteral.getDatatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				if (EvalUtil.isValidDateTime(aLiteral.getLabel())) {
					aResultValue = DrasatorValueFactory.instance().createLiteral(EvalUtil.toDateTime(aLiteral.getLabel()), XMLSchema.DATETIME);
				}
			}
			else if (aDatatype != null && aDatatype.equals(XMLSchema.DATETIME)) {
				// The label is not revalidated, so "2009"^^xsd:dateTime passes through unchanged.
				aResultValue = aLiteral;
			}
		}

		if (aResultValue == null) {
			throw new FunctionEvaluationException("Invalid argument to xsd:dateTime cast function: " + aValue);
		}

		return aResultValue;
	}
}
