/*
 * Holds a subject, predicate, object and context that never change, with the context set to the
 * default graph when it is omitted or null. The public static equals and hashCode helpers define
 * statement equality over all four parts, so any Statement implementation can share them.
 */
package com.drasator.stark.impl;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A statement of four parts. A null context is kept as {@link Values#DEFAULT_GRAPH}.
 */
public final class StatementImpl implements Statement {

    private final Resource mSubject;

    private final IRI mPredicate;

    private final Value mObject;

    private final Resource mContext;

    public StatementImpl(@Nonnull final Resource theSubject, @Nonnull final IRI thePredicate, @Nonnull final Value theObject) {
        this(theSubject, thePredicate, theObject, Values.DEFAULT_GRAPH);
    }

    public StatementImpl(@Nonnull final Resource theSubject, @Nonnull final IRI thePredicate, @Nonnull final Value theObject,
                         final Resource theContext) {
        mSubject = Objects.requireNonNull(theSubject, "subject");
        mPredicate = Objects.requireNonNull(thePredicate, "predicate");
        mObject = Objects.requireNonNull(theObject, "object");
        // Null is allowed here and gives the same statement as the three-argument constructor.
        mContext = theContext == null ? Values.DEFAULT_GRAPH : theContext;
    }

    @Nonnull
    @Override
    public Resource subject() {
        return mSubject;
    }

    @Nonnull
    @Override
    public IRI predicate() {
        return mPredicate;
    }

    @Nonnull
    @Override
    public Value object() {
        return mObject;
    }

    @Nonnull
    @Override
    public Resource context() {
        return mContext;
    }

    /**
     * Whether two statements have equal subjects, predicates, objects and contexts.
     */
    public static boolean equals(final Statement theStmt, final Object theObj) {
        if (theStmt == theObj) {
            return true;
        }
        if (!(theObj instanceof Statement)) {
            return false;
        }
        final Statement aOther = (Statement) theObj;
        // Every part must match, so a statement in a named graph never equals the same triple in
        // the default graph.
        return theStmt.object().equals(aOther.object())
               && theStmt.subject().equals(aOther.subject())
               && theStmt.predicate().equals(aOther.predicate())
               && Objects.equals(theStmt.context(), aOther.context());
    }

    public static int hashCode(final Statement theStmt) {
        // Hashes the same four parts that the equals helper compares, keeping the two consistent.
        return Objects.hash(theStmt.subject(), theStmt.predicate(), theStmt.object(), theStmt.context());
    }

    @Override
    public boolean equals(final Object theObj) {
        // Delegates to the static helper so this class and any others that use it agree on
        // equality.
        return equals(this, theObj);
    }

    @Override
    public int hashCode() {
        return hashCode(this);
    }

    @Override
    public String toString() {
        // The context is printed only outside the default graph: (s, p, o) in the default graph,
        // (s, p, o, g) in graph g.
        return "(" + mSubject + ", " + mPredicate + ", " + mObject
               + (Values.isDefaultGraph(mContext) ? "" : ", " + mContext) + ")";
    }
}
