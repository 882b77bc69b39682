package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * A namespace: a prefix and the IRI it stands for.
 */
public interface Namespace extends Comparable<Namespace> {

    @Nonnull
    String prefix();

    @Nonnull
    String iri();

    @Override
    default int compareTo(@Nonnull final Namespace theOther) {
        final int aCmp = prefix().compareTo(theOther.prefix());
        return aCmp != 0 ? aCmp : iri().compareTo(theOther.iri());
    }
}
