package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.index.dictionary.TransientValue;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * <p>A literal which holds a path as an array of edge {@link Solution}s</p>
 */
public class PathLiteral implements Literal, TransientValue {

	/**
	 * The same IRI is reported for every path, alongside Datatype.UDF.
	 */
	private static final IRI DATATYPE_IRI = Values.iri("tag:drasator:api:type:path");

	/**
	 * -1 means the hash has not been computed yet; it is filled in lazily from the edges.
	 */
	private int mHashCode = -1;
	/** The edges of the path */
	private final Solution[] mEdges;

	/** The variables the path starts and ends at, and the key of its serialization context (-1 when unknown) */
	private final int mStartVar;
	private final int mEndVar;
	private final int mSerializationContextKey;

	public PathLiteral(final Solution[] theValues) {
		this(theValues, -1, -1, -1);
	}

	public PathLiteral(final Solution[] theValues, final int theStart, final int theEnd, final int theSerializationContextKey) {
		// The array is kept as given, not copied, so callers should not change it after
		// construction.
		mEdges = theValues;
		mStartVar = theStart;
		mEndVar = theEnd;
		mSerializationContextKey = theSerializationContextKey;
	}

	public int getStart() {
		return mStartVar;
	}

	public int getEnd() {
		return mEndVar;
	}

	public int getSerializationContextKey() {
		return mSerializationContextKey;
	}

	/**
	 * Get the edges of this path
	 *
	 * @return the edges
	 */
	public Solution[] getEdges() {
		return mEdges;
	}

	/**
	 * Return the number of edges of this path.
	 *
	 * @return the number of edges
	 */
	public int length() {
		return mEdges.length;
	}

	@Nonnull
	@Override
	public Datatype datatype() {
		return Datatype.UDF;
	}

	@Nonnull
	@Override
	public IRI datatypeIRI() {
		return DATATYPE_IRI;
	}

	@Nonnull
	@Override
	public String label() {
		// The label is the array's string form, built from each edge Solution's toString().
		return Arrays.toString(mEdges);
	}

	@Override
	public int hashCode() {
		if (mHashCode == -1) {
			mHashCode = Arrays.hashCode(mEdges);
		}
		return mHashCode;
	}

	@Override
	public boolean equals(Object atheO) {
		if (this == atheO) {
			return true;
		}
		// Classes must match exactly, so an instance of a subclass never equals a PathLiteral.
		if ((atheO == null) || this.getClass() != atheO.getClass()) {
			return false;
		}
		final PathLiteral athat = (PathLiteral) atheO;
		return Arrays.equals(mEdges, athat.mEdges);
	}

}
