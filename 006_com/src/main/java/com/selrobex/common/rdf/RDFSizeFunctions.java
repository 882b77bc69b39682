/*
 * Estimates the memory size of RDF values as a fixed 16-unit base plus string sizes taken from
 * SizeFunctions.STRING. The single VALUE function branches on the kind of value and recurses once
 * for a typed literal's datatype.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.base.SizeFunctions;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Size functions and estimators for RDF data
 *
 *
 */
public final class RDFSizeFunctions {

	/**
	 * Cannot instantiate
	 */
	private RDFSizeFunctions() {
		throw new AssertionError();
	}

	/**
	 * A function for providing (an underestimate) size of RDF Values
	 */
	public static final SizeFunction<Value> VALUE = new SizeFunction<Value>() {
		@Override
		public int sizeOf(final Value theValue) {
			// Every value starts at 16; URIs and blank nodes add only the size of their string
			// form.
			int size = 16; // pointer size

			if (theValue instanceof URI) {
				size += SizeFunctions.STRING.sizeOf(theValue.stringValue());
			}
			else if (theValue instanceof BNode) {
				size += SizeFunctions.STRING.sizeOf(theValue.stringValue());
			}
			else {
				// Any value that is neither URI nor BNode is cast to Literal, so another Value
				// type throws ClassCastException.
				Literal theLiteral = (Literal) theValue;

				// Datatype is tested before language, so a literal with both is sized as typed. A
				// typed literal with label size L and datatype string size D gives 16 + L + (16 +
				// D) + 8 = 40 + L + D.
				if (theLiteral.getDatatype() != null) {
					size += SizeFunctions.STRING.sizeOf(theLiteral.getLabel());
					size += VALUE.sizeOf(theLiteral.getDatatype());
					size += 8;
				}
				else if (theLiteral.getLanguage() != null) {
					size += SizeFunctions.STRING.sizeOf(theLiteral.getLabel());
					size += SizeFunctions.STRING.sizeOf(theLiteral.getLanguage());
					size += 8;
				}
				else {
					size += SizeFunctions.STRING.sizeOf(theLiteral.getLabel());
				}
			}
			return size;
		}
	};

}
