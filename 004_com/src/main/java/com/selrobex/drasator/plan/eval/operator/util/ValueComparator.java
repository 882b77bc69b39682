/*
 * Orders two RDF values so that null comes before blank nodes, blank nodes before IRIs and IRIs
 * before literals; two literals are passed to the configured LiteralComparator, and the two shared
 * instances differ only in that comparator.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.io.Serializable;

/**
 * Lower level comparator for comparing two values.
 */
public final class ValueComparator implements Serializable {

	/**
	 * A value comparator that implements Drasator's extended ordering behavior
	 */
	public static final ValueComparator EXTENDED = new ValueComparator(LiteralComparator.EXTENDED);

	/**
	 * A value comparator that implements SPARQL's "orderby" comparison semantics, instead of the extended ordering rules
	 */
	public static final ValueComparator SPEC = new ValueComparator(LiteralComparator.SPEC);

	/**
	 * The literal comparator which is used over literal values.
	 */
	private final LiteralComparator mLiteralComparator;

	private ValueComparator(LiteralComparator theLiteralComparator) {
		mLiteralComparator = theLiteralComparator;
	}

	public LiteralComparator getLiteralComparator() {
		return mLiteralComparator;
	}

	/**
	 * Returns -1, 0 or 1 as a ValueOrError.Int. Identical references, including two nulls, give
	 * zero. Two blank nodes compare by id and two IRIs by their string form, each result
	 * normalized. For example, a blank node against an IRI gives MinusOne, and so does an IRI
	 * against a literal.
	 */
	public ValueOrError.Int compare(Value theValue, Value theOtherValue) {
		if (theValue == theOtherValue) {
			return ValueOrError.Zero;
		}

		if (theValue == null) {
			return ValueOrError.MinusOne;
		}

		if (theOtherValue == null) {
			return ValueOrError.One;
		}

		boolean aIsFirstBNode = (theValue instanceof BNode);
		boolean aIsSecondBNode = (theOtherValue instanceof BNode);

		if (aIsFirstBNode && aIsSecondBNode) {
			return ValueOrError.Int.normalize(((BNode) theValue).id().compareTo(((BNode) theOtherValue).id()));
		}

		if (aIsFirstBNode) {
			return ValueOrError.MinusOne;
		}

		if (aIsSecondBNode) {
			return ValueOrError.One;
		}

		boolean aIsFirstURI = (theValue instanceof IRI);
		boolean aIsSecondURI = (theOtherValue instanceof IRI);

		if (aIsFirstURI && aIsSecondURI) {
			return ValueOrError.Int.normalize(theValue.toString().compareTo(theOtherValue.toString()));
		}

		if (aIsFirstURI) {
			return ValueOrError.MinusOne;
		}

		if (aIsSecondURI) {
			return ValueOrError.One;
		}

		// No value that reaches this point is null, a blank node or an IRI, so both are cast to
		// Literal.
		Literal aLit = (Literal) theValue;
		Literal aOtherLiteral = (Literal) theOtherValue;

		return mLiteralComparator.compare(aLit, aOtherLiteral);
	}
}
