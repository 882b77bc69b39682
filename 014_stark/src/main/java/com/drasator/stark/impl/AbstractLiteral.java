package com.drasator.stark.impl;

import com.drasator.stark.Literal;

import java.util.Objects;

/**
 * Equality, hash and string form shared by the literal classes: two literals are equal when their labels, datatype
 * IRIs and language tags are equal, whatever their classes.
 */
public abstract class AbstractLiteral implements Literal {

    /**
     * Whether two literals have equal labels, datatype IRIs and language tags.
     */
    public static boolean equals(final Literal theLiteral, final Object theObj) {
        if (theLiteral == theObj) {
            return true;
        }
        if (!(theObj instanceof Literal)) {
            return false;
        }
        final Literal aOther = (Literal) theObj;
        return theLiteral.label().equals(aOther.label())
               && theLiteral.lang().equals(aOther.lang())
               && theLiteral.datatypeIRI().equals(aOther.datatypeIRI());
    }

    public static int hashCode(final Literal theLiteral) {
        return Objects.hash(theLiteral.label(), theLiteral.datatypeIRI(), theLiteral.lang().orElse(null));
    }

    @Override
    public boolean equals(final Object theObj) {
        return equals(this, theObj);
    }

    @Override
    public int hashCode() {
        return hashCode(this);
    }

    @Override
    public String toString() {
        return Literal.str(this);
    }
}
