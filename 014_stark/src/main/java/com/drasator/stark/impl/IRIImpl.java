package com.drasator.stark.impl;

import com.drasator.stark.IRI;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * An IRI kept as its string, split into namespace and local name by {@link IRI#localNameIndex(String)} (or as
 * given). Serializable, as database metadata keeps IRI option values (ByteIO).
 */
public final class IRIImpl implements IRI, Serializable {

    private static final long serialVersionUID = 1L;

    private final String mIRI;

    /**
     * Where the local name starts in mIRI; -1 until computed.
     */
    private int mLocalNameIdx;

    public IRIImpl(@Nonnull final String theIRI) {
        mIRI = Objects.requireNonNull(theIRI);
        mLocalNameIdx = -1;
    }

    public IRIImpl(@Nonnull final String theNamespace, @Nonnull final String theLocalName) {
        mIRI = theNamespace + theLocalName;
        mLocalNameIdx = theNamespace.length();
    }

    private int localNameIdx() {
        if (mLocalNameIdx < 0) {
            int aIdx;
            try {
                aIdx = IRI.localNameIndex(mIRI);
            }
            catch (IllegalArgumentException e) {
                aIdx = 0;
            }
            mLocalNameIdx = aIdx;
        }
        return mLocalNameIdx;
    }

    @Nonnull
    @Override
    public String namespace() {
        return mIRI.substring(0, localNameIdx());
    }

    @Nonnull
    @Override
    public String localName() {
        return mIRI.substring(localNameIdx());
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        return theObj instanceof IRI && mIRI.equals(theObj.toString());
    }

    @Override
    public int hashCode() {
        return mIRI.hashCode();
    }

    @Override
    public String toString() {
        return mIRI;
    }
}
