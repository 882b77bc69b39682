/*
 * Wraps an array of longs as a literal whose datatype IRI is ARRAY, comparing and hashing by the
 * array's contents. The label and hash are computed on first use and then cached. coerce reverses
 * label(), parsing a bracketed, comma-separated list back into a new instance.
 */
package com.selrobex.common.rdf.model;

import com.google.common.base.Preconditions;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A literal holding an array of long values, labelled in the form produced by {@link Arrays#toString(long[])}.
 */
public class ArrayLiteral implements Literal, TransientValue {
    public static final IRI ARRAY = Values.iri("tag:drasator:api:array");

    /**
     * A value of -1 marks the hash as not yet computed, so a hash that really is -1 is just
     * recomputed on each call.
     */
    private int mHashCode = -1;

    private final long[] mValues;

    private String mLabel;

    /**
     * The array is kept as given, not copied, so the caller must not change it once a label or
     * hash may have been cached.
     */
    public ArrayLiteral(long... theValues) {
        Preconditions.checkArgument(theValues != null, "Array literal must have non-null values");
        mValues = theValues;
    }

    public long[] getValues() {
        return mValues;
    }

    @Nonnull
    public Datatype datatype() {
        return Datatype.UDF;
    }

    @Override
    @Nonnull
    public IRI datatypeIRI() {
        return ARRAY;
    }

    @Override
    @Nonnull
    public String label() {
        if (mLabel == null) {
            mLabel = Arrays.toString(mValues);
        }

        return mLabel;
    }


    @Override
    public int hashCode() {
        if (mHashCode == -1) {
            mHashCode = Arrays.hashCode(mValues);
        }

        return mHashCode;
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject) {
            return true;
        }
        if (theObject instanceof ArrayLiteral) {
            ArrayLiteral that = (ArrayLiteral) theObject;

            return Arrays.equals(mValues, that.mValues);
        }
        return false;
    }

    public static ArrayLiteral coerce(Literal encodedValue) {
        String encodedString = Value.lex(encodedValue);
        // Drops the first and last characters (the brackets), so "[3, 7]" becomes "3, 7" and "[]"
        // becomes empty, giving an empty array.
        encodedString = encodedString.substring(1, encodedString.length() - 1);
        if (encodedString.isEmpty()) {
            return new ArrayLiteral();
        }
        else {
            // Splits on a comma followed by whitespace, so "3, 7" yields 3 and 7; any other text
            // makes parseLong throw.
            String[] strIds = encodedString.split(",\\s+");
            long[] ids = new long[strIds.length];
            for (int i = 0; i < strIds.length; i++) {
                ids[i] = Long.parseLong(strIds[i]);
            }
            return new ArrayLiteral(ids);
        }
    }
}
