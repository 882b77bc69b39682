/*
 * Holds a typed literal as its raw label plus a datatype URI, and parses the label only when a
 * value getter is called. Every numeric getter parses through DatatypeConverter, and the integer
 * getters narrow the long result. Parse failures surface as IllegalArgumentException, which equals
 * and booleanValue catch and turn into false.
 */
package com.selrobex.common.rdf.model;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;

/**
 * Implementation of a typed literal backed by its lexical label
 */
final class DrasatorTypedLiteral extends AbstractDrasatorTypedLiteral {
	private final String mLabel;
	
	DrasatorTypedLiteral(final String theLabel, final URI theDatatype) {
		super(theDatatype);
		
		mLabel = theLabel;
	}
	
	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		else if (o == this) {
			return true;
		}
		else if (o instanceof Literal) {
			Literal aLiteral = (Literal) o;
			try {
				// Hash codes are compared first as a cheap reject. An IllegalArgumentException
				// from either side ends in false instead of escaping equals.
				return hashCode() == aLiteral.hashCode() &&
			           mLabel.equals(aLiteral.getLabel()) &&
			           getDatatype().equals(aLiteral.getDatatype());
			}
			catch (IllegalArgumentException e) {
				// couldn't parse the literal
				return false;
			}
		}
		
		return false;
	}
	
	@Override
	public String getLabel() {
		return mLabel;
	}
	
	@Override
	public byte byteValue() {
		// Narrowing keeps only the low bits, so label "300" gives 44 here rather than an error.
		return (byte) longValue();
	}
	
	@Override
	public short shortValue() {
		return (short) longValue();
	}
	
	@Override
	public int intValue() {
		return (int) longValue();
	}
	
	@Override
	public long longValue() {
		try {
			return DatatypeConverter.parseLong(mLabel);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public BigDecimal decimalValue() {
		return DatatypeConverter.parseDecimal(getLabel());
	}
	
	@Override
	public float floatValue() {
		try {
			return DatatypeConverter.parseFloat(getLabel());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public double doubleValue() {
		try {
			return DatatypeConverter.parseDouble(getLabel());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}
	
	@Override
	public boolean booleanValue() {
		try {
			// The || short-circuits, so a label that normalizes to "true" never reaches longValue.
			// Otherwise only a label parsing to long 1, such as "1", gives true, and "2" gives
			// false.
			return DrasatorLiteral.normalizeBooleanLabel(getLabel()).equals("true") || longValue() == 1;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
	
}
