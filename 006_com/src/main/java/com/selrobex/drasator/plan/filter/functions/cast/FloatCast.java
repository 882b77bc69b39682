/*
 * Converts one RDF value to an xsd:float literal. internalEvaluate tries a fixed chain: string
 * literals are parsed from their label, float literals pass through, booleans map to 1 or 0, and
 * other numeric datatypes are narrowed with floatValue. Anything else leaves the result null,
 * which becomes a FunctionEvaluationException at the end.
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

final class FloatCast extends AbstractFunction {

	FloatCast() {
		super(1, XMLSchema.FLOAT.stringValue());
	}

	@Override
	public String toString() {
		return "xsd:float";
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		Value aValue = theArgs[0];
		Value aResultValue = null;
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			URI aDatatype = aLiteral.getDatatype();
			// The string test runs before any datatype test, so a string literal is only ever
			// parsed from its label; an unparsable label leaves the Optional absent and ends in
			// the exception.
			if (EvalUtil.isStringLiteral(aLiteral)) {
				Optional<Float> aResult = EvalUtil.floatValue(aLiteral.getLabel());
				if (aResult.isPresent()) {
					aResultValue = DrasatorValueFactory.instance().createLiteral(aResult.get());
				}
			}
			else if (aDatatype != null) {
				if (aDatatype.equals(XMLSchema.FLOAT)) {
					aResultValue = aLiteral;
				}
				else if (aDatatype.equals(XMLSchema.BOOLEAN)) {
					aResultValue = (aLiteral.booleanValue()) ? DrasatorValueFactory.instance().createLiteral(1f) : DrasatorValueFactory.instance().createLiteral(0f);
				}
				else if (EvalUtil.isNumericDatatype(aDatatype)) {
					// Narrowing to float can lose precision, so an xsd:double 0.1 becomes the
					// nearest float value.
					aResultValue = DrasatorValueFactory.instance().createLiteral(aLiteral.floatValue());
				}
			}
		}

		// Null here covers non-literals, literals that are neither strings nor typed, unparsable
		// strings and non-numeric datatypes such as xsd:date.
		if (aResultValue == null) {
			throw new FunctionEvaluationException("Invalid argument to xsd:float cast function: " + aValue);
		}

		return aResultValue;
	}
}
