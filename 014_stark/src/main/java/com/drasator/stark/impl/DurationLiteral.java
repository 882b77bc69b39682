/*
 * Wraps a non-null Duration together with a datatype that defaults to DURATION. The datatype is
 * kept as passed, without a check against the Duration. The label is the Duration's own string
 * form.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.xml.datatype.Duration;

/**
 * A duration literal (xsd:duration, xsd:dayTimeDuration or xsd:yearMonthDuration) holding its {@link Duration}.
 */
public final class DurationLiteral extends AbstractLiteral {

    private final Duration mDuration;

    private final Datatype mDatatype;

    public DurationLiteral(@Nonnull final Duration theDuration) {
        this(theDuration, Datatype.DURATION);
    }

    public DurationLiteral(@Nonnull final Duration theDuration, @Nonnull final Datatype theDatatype) {
        mDuration = Objects.requireNonNull(theDuration);
        mDatatype = Objects.requireNonNull(theDatatype);
    }

    public Duration durationValue() {
        return mDuration;
    }

    @Nonnull
    @Override
    public String label() {
        // Duration.toString yields the lexical form, whatever datatype was given.
        return mDuration.toString();
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return mDatatype;
    }
}
