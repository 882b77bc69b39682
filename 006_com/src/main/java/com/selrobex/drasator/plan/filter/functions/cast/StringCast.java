/*
 * Converts one RDF value to an xsd:string literal. A null argument is rejected first. Plain
 * literals and typed literals are retyped as xsd:string with their label unchanged, string
 * literals are returned as is, and URIs become a string of their toString form. Any other value,
 * such as a blank node, leaves the result null and raises a FunctionEvaluationException.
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
final class StringCast extends AbstractFunction {

	StringCast() {
		super(1, XMLSchema.STRING.stringValue());
	}

	@Override
	public String toString() {
		return "xsd:string";
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		Value aValue = theArgs[0];

		// This check gives null its own message before the instanceof tests, which would otherwise
		// also fall through to the generic failure.
		if (aValue == null) {
			throw new FunctionEvaluationException("Cannot cast null to xsd:string");
		}

		Value aResultValue = null;

		if (aValue instanceof Literal) {

			final Literal aLiteral = (Literal) aValue;

			URI aDatatype = aLiteral.getDatatype();
			// The plain-literal check runs before the datatype is read, so a plain literal never
			// reaches the typed branches.
			if (EvalUtil.isPlainLiteral(aLiteral)) {
				aResultValue = DrasatorValueFactory.instance().createLiteral(aLiteral.getLabel(), DrasatorValueFactory.XSD.STRING);
			}
			else if (aDatatype != null) {

				if (aDatatype.equals(DrasatorValueFactory.XSD.STRING)) {
					aResultValue = aLiteral;

				}
				else if (EvalUtil.isNumericDatatype(aDatatype) ||
				         aDatatype.equals(DrasatorValueFactory.XSD.BOOLEAN) ||
				         aDatatype.equals(DrasatorValueFactory.XSD.DATETIME)) {
					// Only the label is kept, so "5"^^xsd:int becomes "5"^^xsd:string with the
					// same lexical form the literal carried.
					aResultValue = DrasatorValueFactory.instance().createLiteral(aLiteral.getLabel(), DrasatorValueFactory.XSD.STRING);
				}
				else {
					// Datatypes outside the listed ones are retyped in the same way, keeping their
					// label.
					aResultValue = DrasatorValueFactory.instance().createLiteral(aLiteral.getLabel(), DrasatorValueFactory.XSD.STRING);
				}
			}
		}
		else if (aValue instanceof URI) {
			aResultValue = DrasatorValueFactory.instance().createLiteral(aValue.toString(), DrasatorValueFactory.XSD.STRING);
		}

		// Null is left only for values that are neither literals nor URIs, or for literals that
		// are neither plain nor typed.
		if (aResultValue == null) {
			throw new FunctionEvaluationException("Invalid argument to xsd:string cast function: " + aValue);
		}

		return aResultValue;
	}
}
