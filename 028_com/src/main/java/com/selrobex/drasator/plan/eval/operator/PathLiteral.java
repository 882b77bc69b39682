/*
 * Represents a path as a literal value made of an array of edge solutions, start and end variable
 * numbers and a serialization context key. It reports the UDF datatype and a fixed tag IRI. The
 * label and toString render the edges array. Equality and hashing depend only on the edges, not on
 * the endpoints or the context key.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.index.dictionary.TransientValue;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;

public class PathLiteral implements Literal, TransientValue {
	private static final IRI DATATYPE_IRI = Values.iri("tag:drasator:api:type:path");

	private final Solution[] mEdges;
	private int mStartVar;
	private int mEndVar;

	private int mHashCode = -1;
	private final int mSerializationContextKey;

	public PathLiteral(Solution[] theValues, int theStart, int theEnd, int theSerializationContextKey) {
		// An empty edge array is rejected only when assertions are enabled.
		assert theValues.length > 0;

		mEdges = theValues;
		mStartVar = theStart;
		mEndVar = theEnd;
		mSerializationContextKey = theSerializationContextKey;
	}

	/**
	 * Reverses the edge array in place, so callers already holding getEdges see the new order, and
	 * swaps the start and end variables.
	 */
	public void reverse() {
		ArrayUtils.reverse(mEdges);
		int start = mStartVar;
		mStartVar = mEndVar;
		mEndVar = start;
	}

	public int getSerializationContextKey() {
		return mSerializationContextKey;
	}

	public Solution[] getEdges() {
		return mEdges;
	}

	public int getStart() {
		return mStartVar;
	}

	public int getEnd() {
		return mEndVar;
	}

	public int length() {
		return mEdges.length;
	}

	@Override
	@Nonnull
	public Datatype datatype() {
		return Datatype.UDF;
	}

	@Override
	@Nonnull
	public IRI datatypeIRI() {
		return DATATYPE_IRI;
	}

	@Override
	@Nonnull
	public String label() {
		return Arrays.toString(mEdges);
	}

	@Override
	public int hashCode() {
		// The value -1 means not yet computed; if the edges hash itself is -1, it is simply
		// recomputed on every call.
		if (mHashCode == -1) {
			mHashCode = Arrays.hashCode(mEdges);
		}

		return mHashCode;
	}

	@Override
	public boolean equals(final Object atheO) {
		if (this == atheO) return true;
		if (atheO == null || getClass() != atheO.getClass()) return false;

		PathLiteral athat = (PathLiteral) atheO;

		return Arrays.equals(mEdges, athat.mEdges);
	}

	@Override
	public String toString() {
		return Arrays.toString(mEdges);
	}
}
