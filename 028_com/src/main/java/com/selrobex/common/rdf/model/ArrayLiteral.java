package com.selrobex.common.rdf.model;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * <p>A {@link Literal} which is used to a private DrasatorDB encoding for a collection of values</p>
 *
 */
public class ArrayLiteral implements Literal {

	/**
	 * The internal IRI which denotes the private DrasatorDB encoding for arrays.
	 */
	public static final IRI ARRAY = Values.iri("tag:drasator:api:array");

	/**
	 * The values that form the array
	 */
	private final long[] mValues;

	/**
	 * The lazy generated label
	 */
	private String mLabel;

	/**
	 * The hashcode.
	 */
	private int mHashCode = -1;

	/**
	 * The array is kept as passed, not copied. The cached label and hash assume its contents never
	 * change after construction.
	 */
	public ArrayLiteral(long... theValues) {
		mValues = theValues;
	}
	/**
	 * Returns the raw array values.
	 * @return a non-null array
	 */
	public long[] getValues() {
		return mValues;
	}

	@Nonnull
	public Datatype datatype() {
		return Datatype.UDF;
	}

	@Nonnull
	public IRI datatypeIRI() {
		return ARRAY;
	}

	@Nonnull
	public String label() {
		if (mLabel == null) {
			// The label is built once, e.g. {3, 7} gives "[3, 7]". coerce() parses exactly this
			// shape.
			mLabel = Arrays.toString(mValues);
		}
		return mLabel;
	}

	@Override
	public int hashCode() {
		// -1 also marks "not yet computed". An array whose real hash is -1 is rehashed on every
		// call, with the same result.
		if (mHashCode == -1) {
			mHashCode = Arrays.hashCode(mValues);
		}
		return mHashCode;
	}

	@Override
	public boolean equals(Object theObject) {
		if (this == theObject) {
			return true;
		}

		if (theObject instanceof ArrayLiteral) {
			ArrayLiteral that = (ArrayLiteral) theObject;
			return Arrays.equals(mValues, that.mValues);
		}
		else {
			return false;
		}
	}

	/**
	 * Given an {@code encodedValue}, returns an array
	 *
	 * @param encodedValue the literal whose lexical form is a bracketed, comma separated list of longs
	 * @return an array coerced form the value
	 */
	public static ArrayLiteral coerce(Literal encodedValue) {
		String encodedString = Value.lex(encodedValue);

		// This drops the first and last characters, the brackets. "[]" leaves an empty string and
		// gives an empty array.
		encodedString = encodedString.substring(1, encodedString.length() - 1);

		if (encodedString.isEmpty()) {
			return new ArrayLiteral();
		}

		// The separator is a comma plus at least one whitespace character, matching
		// Arrays.toString. "[3, 7]" yields 3 and 7. A token that is not a long throws
		// NumberFormatException.
		String[] strIds = encodedString.split(",\\s+");
		long[] ids = new long[strIds.length];
		for (int i = 0; i < strIds.length; i++) {
			ids[i] = Long.parseLong(strIds[i]);
		}

		return new ArrayLiteral(ids);
	}
}
