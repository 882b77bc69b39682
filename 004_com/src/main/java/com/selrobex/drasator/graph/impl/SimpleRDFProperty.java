/*
 * An IRI key paired with a Literal value, with equality and hashing over both fields.
 */
package com.selrobex.drasator.graph.impl;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;

import java.util.Objects;

public final class SimpleRDFProperty extends SimpleProperty<IRI, Literal> implements RDFProperty {


	public SimpleRDFProperty(final IRI theKey, final Literal theValue) {
		super(theKey, theValue);
	}

	@Override
	public IRI key() {
		return mKey;
	}

	@Override
	public Literal value() {
		return mValue;
	}

	@Override
	public String toString() {
		return String.format("[%s=%s]", key().toString(), value());
	}

	@Override
	public boolean equals(final Object theOtherObj) {
		if (theOtherObj == this) {
			// Boolean.TRUE and Boolean.FALSE are unboxed to the primitive result.
			return Boolean.TRUE;
		}
		// instanceof is false for null, so equals(null) returns false. Other RDFProperty types
		// with the same key and value are also unequal.
		if (theOtherObj instanceof SimpleRDFProperty) {
			SimpleRDFProperty aOtherProp = (SimpleRDFProperty) theOtherObj;
			return Objects.equals(mKey, aOtherProp.mKey) && Objects.equals(mValue, aOtherProp.mValue);
		}
		return Boolean.FALSE;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, and Objects.hash accepts null fields.
		return Objects.hash(mKey, mValue);
	}

	public static SimpleRDFProperty newInstance(final IRI theKey, final Literal theValue) {
		return new SimpleRDFProperty(theKey, theValue);
	}


}
