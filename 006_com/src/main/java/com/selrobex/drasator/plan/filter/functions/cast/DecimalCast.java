/*
 * Implements the xsd:decimal cast. Plain strings are parsed by EvalUtil.decimalValue, decimals are
 * returned unchanged and booleans map to "1.0" or "0.0". Other numeric literals are rebuilt as
 * plain decimal labels with at least one fraction digit, and everything else throws
 * FunctionEvaluationException. The class has no @Singleton annotation, but CastFunctions binds it
 * in Singleton scope.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.base.Optional;

import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

final class DecimalCast extends AbstractFunction {

	DecimalCast() {
		super(1, XMLSchema.DECIMAL.stringValue());
	}

	@Override
	public String toString() {
		return "xsd:decimal";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Value aValue = theArgs[0];
		Value aResultValue = null;
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			final URI aDatatype = aLiteral.getDatatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				Optional<BigDecimal> aResult = EvalUtil.decimalValue(aLiteral.getLabel());
				if (aResult.isPresent()) {
					// String input skips the scale adjustment that the numeric branch below
					// applies.
					aResultValue = DrasatorValueFactory.instance().createLiteral(aResult.get());
				}
			}
			else if (aDatatype != null) {
				if (aDatatype.equals(XMLSchema.DECIMAL)) {
					// Decimals keep their label, so "12"^^xsd:decimal stays "12" rather than
					// becoming "12.0".
					aResultValue = aLiteral;
				}
				else if (aDatatype.equals(XMLSchema.BOOLEAN)) {
					aResultValue = aLiteral.booleanValue() ? DrasatorValueFactory.instance().createLiteral("1.0", XMLSchema.DECIMAL) : DrasatorValueFactory.instance().createLiteral("0.0", XMLSchema.DECIMAL);
				}
				else if (EvalUtil.isNumericDatatype(aDatatype)) {
					// Float and double go through the double value; other numeric types use the exact
					// decimal value. The label has no exponent and at least one fraction digit, so 12 becomes "12.0".
					try {
						BigDecimal aDecimal = aDatatype.equals(XMLSchema.DOUBLE) || aDatatype.equals(XMLSchema.FLOAT)
							? BigDecimal.valueOf(aLiteral.doubleValue()) : aLiteral.decimalValue();
						// BigDecimal.valueOf(12.0) already has scale 1, while an xsd:integer 12
						// has scale 0 and is widened to 12.0 here. A double 1.0E10 parses with
						// scale -9 and becomes "10000000000.0". Larger scales, as in 1.25, are
						// left as they are.
						if (aDecimal.scale() < 1) {
							aDecimal = aDecimal.setScale(1);
						}
						aResultValue = DrasatorValueFactory.instance().createLiteral(aDecimal.toPlainString(), XMLSchema.DECIMAL);
					}
					catch (NumberFormatException e) {
						// NaN and the infinities have no decimal value; the cast fails below.
					}
				}
			}
		}
		if (aResultValue == null) {
			throw new FunctionEvaluationException("Invalid argument to xsd:decimal cast function: " + aValue);
		}
		return aResultValue;
	}
}
