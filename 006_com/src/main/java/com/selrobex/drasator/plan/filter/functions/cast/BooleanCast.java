/*
 * Implements the xsd:boolean cast for filter expressions, where internalEvaluate takes its one
 * argument and either returns a boolean literal or throws FunctionEvaluationException. Plain
 * string literals are parsed through EvalUtil.booleanValue, and boolean literals come back
 * unchanged. Numeric literals become true only when their value equals one, compared in a way
 * suited to each datatype. URIs, other datatypes and unparseable labels all end in the single
 * error at the end of the method.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.base.Optional;
import com.google.inject.Singleton;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * RDF booleans can be cast from:
 * <ul>
 * <li>nothing, this is an exception
 * <li>StringLiteral: the label is parsed as a boolean value
 * <li>BooleanLiteral to BooleanLiteral
 * <li>NumericLiteral: the literal will be true if the value is numeric 1,
 * otherwise false
 * </ul>
 *
 */
@Singleton
final class BooleanCast extends AbstractFunction {

	BooleanCast() {
		// Passes 1, the same count the tests give to assertInvalidArgs, and the datatype IRI,
		// which getName returns.
		super(1, XMLSchema.BOOLEAN.stringValue());
	}

	@Override
	public String toString() {
		return "xsd:boolean";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Value aValue = theArgs[0];
		// A null argument gets its own message; without this check it would reach the generic
		// invalid-argument error below.
		if (aValue == null) {
			throw new FunctionEvaluationException("Cannot cast null to xsd:boolean");
		}
		Value aResultValue = null;
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			URI aDatatype = aLiteral.getDatatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				Optional<Boolean> aResult = EvalUtil.booleanValue(aLiteral.getLabel());
				// An unparseable label such as "not a boolean value" leaves the result null, so
				// the cast fails below.
				if (aResult.isPresent()) {
					aResultValue = DrasatorValueFactory.instance().createLiteral(aResult.get());
				}
			}
			else if (aDatatype != null) {
				if (aDatatype.equals(XMLSchema.BOOLEAN)) {
					aResultValue = aLiteral;
				}
				else if (EvalUtil.isNumericDatatype(aDatatype)) {
					// Stays null for a numeric datatype that matches none of the branches, which
					// then fails as invalid.
					Boolean aBool = null;
					try {
						if (aDatatype.equals(XMLSchema.FLOAT)) {
							float aFloat = aLiteral.floatValue();
							// The comparison with 1 is exact, so 1.0F gives true and 2.0F gives
							// false.
							aBool = (aFloat == 1.0F) && !Float.isNaN(aFloat);
						}
						else if (aDatatype.equals(XMLSchema.DOUBLE)) {
							double aDouble = aLiteral.doubleValue();
							aBool = (aDouble == 1.0) && !Double.isNaN(aDouble);
						}
						else if (aDatatype.equals(XMLSchema.INTEGER)) {
							BigInteger aInt = aLiteral.integerValue();
							aBool = aInt.equals(BigInteger.ONE);
						}
						else if (aDatatype.equals(XMLSchema.DECIMAL)) {
							BigDecimal aDec = aLiteral.decimalValue();
							// compareTo ignores scale, so "1", "1.0" and "1.00" all give true.
							aBool = aDec.compareTo(BigDecimal.ONE) == 0;
						}
						else if (EvalUtil.isIntegerDatatype(aDatatype)) {
							// Other integer-typed literals, such as the long 1L in the tests,
							// compare their long value with 1.
							aBool = aLiteral.longValue() == 1L;
						}
					}
					catch (final NumberFormatException e) {
						// A NumberFormatException from reading the label is rethrown as
						// FunctionEvaluationException, with the cause kept.
						throw new FunctionEvaluationException("Invalid number value used in cast to xsd:boolean.", e);
					}
					if (aBool != null) {
						aResultValue = aBool ? Values.TRUE : Values.FALSE;
					}
				}
			}
		}
		// Reached with a null result for non-literal values, literals of other datatypes such as
		// xsd:date, and unparseable strings.
		if (aResultValue == null) {
			throw new FunctionEvaluationException("Invalid argument to xsd:boolean cast function: " + aValue);
		}
		return aResultValue;
	}
}
