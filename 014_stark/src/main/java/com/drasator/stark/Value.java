package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * An RDF value: an {@link IRI}, a {@link BNode} or a {@link Literal}.
 */
public interface Value {

    /**
     * The lexical form of a value: the IRI string, the blank node id, the literal label, or for any other value its
     * string form.
     */
    @Nonnull
    static String lex(@Nonnull final Value theValue) {
        if (theValue instanceof Literal) {
            return ((Literal) theValue).label();
        }
        if (theValue instanceof BNode) {
            return ((BNode) theValue).id();
        }
        return theValue.toString();
    }

    /**
     * The length of the lexical form of the value.
     */
    static int lexLength(@Nonnull final Value theValue) {
        return lex(theValue).length();
    }
}
