/*
 * Stores a literal's label together with its datatype IRI and a Datatype; unless a Datatype is
 * given, it is derived from the IRI through Datatype.of.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A literal kept as its label and datatype IRI. The datatype is {@link Datatype#UDF} when the IRI is not built in.
 */
public final class TypedLiteral extends AbstractLiteral {

    private final String mLabel;

    private final IRI mDatatypeIRI;

    private final Datatype mDatatype;

    public TypedLiteral(@Nonnull final String theLabel, @Nonnull final IRI theDatatypeIRI) {
        this(theLabel, theDatatypeIRI, Datatype.of(theDatatypeIRI));
    }

    /**
     * The given Datatype is stored without checking it against the IRI, so the caller must keep
     * the two consistent.
     */
    public TypedLiteral(@Nonnull final String theLabel, @Nonnull final IRI theDatatypeIRI, @Nonnull final Datatype theDatatype) {
        mLabel = Objects.requireNonNull(theLabel);
        mDatatypeIRI = Objects.requireNonNull(theDatatypeIRI);
        mDatatype = Objects.requireNonNull(theDatatype);
    }

    @Nonnull
    @Override
    public String label() {
        return mLabel;
    }

    @Nonnull
    @Override
    public IRI datatypeIRI() {
        return mDatatypeIRI;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return mDatatype;
    }
}
