/*
 * Picks a specialized constant comparator for a literal, returning one only for integer-typed
 * literals and null for untyped literals or any other datatype.
 */
package com.selrobex.drasator.plan.filter;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;

public class ConstantToLiteralComparatorFactory {

	public static ConstantToLiteralComparator create(final Literal theConstant) {
		URI aDatatypeURI = theConstant.getDatatype();

		if (aDatatypeURI == null) {
			return null;
		}

		if (EvalUtil.isIntegerDatatype(aDatatypeURI)) {
			return new NumericConstantToLiteralComparator(theConstant);
		}
		
		return null;
	}

}
