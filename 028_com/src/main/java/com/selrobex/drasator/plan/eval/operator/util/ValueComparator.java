/*
 * Orders values by kind first (null, then blank nodes, then IRIs, then statements, then literals).
 * Within a kind, blank nodes are compared by id, IRIs and statements by their string forms, and
 * literals by the wrapped LiteralComparator, whose result, including any error, is returned
 * unchanged. OrderableSolutionComparator treats such an error as equal and moves on to its next
 * key.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.io.Serializable;

/**
 * A comparator for {@link com.drasator.stark.Value values} to provide ordering for ORDER BY.
 */
public final class ValueComparator implements Serializable {
    /**
     * The two shared instances differ only in the literal comparator they wrap. Because the
     * constructor is private, these are the only instances.
     */
    public static final ValueComparator EXTENDED = new ValueComparator(LiteralComparator.EXTENDED);
    public static final ValueComparator SPEC = new ValueComparator(LiteralComparator.SPEC);

    private final LiteralComparator mLiteralComparator;

    private ValueComparator(LiteralComparator theLiteralComparator) {
        mLiteralComparator = theLiteralComparator;
    }

    public LiteralComparator getLiteralComparator() {
        return mLiteralComparator;
    }

    /**
     * Inlined long encodings with their datatype ids go directly to the literal comparator; this
     * class adds no kind ordering for them.
     */
    public ValueOrError.Int compareInlined(final long theCurrentValue, final int theCurrentDataType, final long theNextValue, final int theNextDataType) {
        return mLiteralComparator.compareInlined(theCurrentValue, theCurrentDataType, theNextValue, theNextDataType);
    }

    public ValueOrError.Int compare(final Value theValue, final Value theOtherValue) {
        // Identical references, including two nulls, are equal before any type test, so the null
        // branches below only ever see one null.
        if (theValue == theOtherValue) {
            return ValueOrError.Zero;
        }

        // Null sorts before every other value; for example, compare(null, anIRI) gives MinusOne.
        if (theValue == null) {
            return ValueOrError.MinusOne;
        }
        else if (theOtherValue == null) {
            return ValueOrError.One;
        }

        boolean aIsFirstBNode = theValue instanceof BNode;
        boolean aIsSecondBNode = theOtherValue instanceof BNode;

        if (aIsFirstBNode && aIsSecondBNode) {
            // Raw compareTo results can be any int, so they are passed through normalize before
            // being returned.
            return ValueOrError.Int.normalize(((BNode)theValue).id().compareTo(((BNode)theOtherValue).id()));
        }
        else if (aIsFirstBNode) {
            return ValueOrError.MinusOne;
        }
        else if (aIsSecondBNode) {
            return ValueOrError.One;
        }

        boolean aIsFirstURI = theValue instanceof IRI;
        boolean aIsSecondURI = theOtherValue instanceof IRI;

        if (aIsFirstURI && aIsSecondURI) {
            return ValueOrError.Int.normalize(theValue.toString().compareTo(theOtherValue.toString()));
        }
        else if (aIsFirstURI) {
            return ValueOrError.MinusOne;
        }
        else if (aIsSecondURI) {
            return ValueOrError.One;
        }

        boolean aIsFirstStatement = theValue instanceof Statement;
        boolean aIsSecondStatement = theOtherValue instanceof Statement;
        if (aIsFirstStatement && aIsSecondStatement) {
            return ValueOrError.Int.normalize(theValue.toString().compareTo(theOtherValue.toString()));
        }
        else if (aIsFirstStatement) {
            return ValueOrError.MinusOne;
        }
        else if (aIsSecondStatement) {
            return ValueOrError.One;
        }

        // By here neither value is null, a blank node, an IRI or a statement, so both are cast to
        // Literal for the literal comparator.
        Literal aLit = (Literal) theValue;
        Literal aOtherLiteral = (Literal) theOtherValue;
        return mLiteralComparator.compare(aLit, aOtherLiteral);
    }
}
