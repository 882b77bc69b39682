package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * An IRI. Its {@link #toString()} is the full IRI, which is {@link #namespace()} followed by {@link #localName()}.
 * Two IRIs are equal when their strings are equal, and the hash code of an IRI is that of its string, whatever the
 * class implementing it.
 */
public interface IRI extends Resource {

    /**
     * The namespace part: the IRI up to and including the last '#', or else the last '/', or else the last ':'.
     */
    @Nonnull
    String namespace();

    /**
     * The local name: what follows {@link #namespace()}.
     */
    @Nonnull
    String localName();

    /**
     * The index where the local name of the IRI string starts: after the last '#', or else the last '/', or else the
     * last ':'.
     *
     * @throws IllegalArgumentException if the string has none of these characters
     */
    static int localNameIndex(@Nonnull final String theIRI) {
        int aIndex = theIRI.lastIndexOf('#');
        if (aIndex < 0) {
            aIndex = theIRI.lastIndexOf('/');
        }
        if (aIndex < 0) {
            aIndex = theIRI.lastIndexOf(':');
        }
        if (aIndex < 0) {
            throw new IllegalArgumentException("No separator character found in IRI: " + theIRI);
        }
        return aIndex + 1;
    }
}
