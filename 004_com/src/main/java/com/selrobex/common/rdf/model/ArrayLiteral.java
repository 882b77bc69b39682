/*
 * Wraps an array of longs as an RDF literal typed with the analytics array IRI, using the
 * Arrays.toString text such as "[1, 2, 3]" as its label. label and hashCode are computed on first
 * use and cached, and equals compares array contents. coerce parses that text back into a new
 * instance.
 */
package com.selrobex.common.rdf.model;

import com.selrobex.drasator.analytics.AnalyticsVocabulary;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Arrays;

import javax.annotation.Nonnull;

public class ArrayLiteral implements Literal {

    /**
     * Hashcode for this literal
     */
    private int mHashCode = -1;

    /**
     * The values contained in this array
     */
    private final long[] mValues;

    /**
     * The label for this array
     */
    private String mLabel;

    public ArrayLiteral(long... theValues) {
        // Stores the array as given, so the cached label and hash reflect its contents at the time
        // they are first computed.
        mValues = theValues;
    }

    public long[] getValues() {
        return mValues;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.UDF;
    }

    @Nonnull
    @Override
    public IRI datatypeIRI() {
        return AnalyticsVocabulary.array;
    }

    @Nonnull
    @Override
    public String label() {
        if (mLabel == null) {
            mLabel = Arrays.toString(mValues);
        }
        return mLabel;
    }

    @Override
    public int hashCode() {
        // -1 means the hash has not been computed yet; an array whose hash really is -1 is simply
        // rehashed on each call, with the same result.
        if (mHashCode == -1) {
            mHashCode = Arrays.hashCode(mValues);
        }
        return mHashCode;
    }

    @Override
    public boolean equals(final Object theObject) {

        if (this == theObject) {
            return true;
        }
        else if (theObject instanceof ArrayLiteral) {
            ArrayLiteral that = (ArrayLiteral) theObject;
            return Arrays.equals(mValues, that.mValues);
        }
        return false;
    }

    public static ArrayLiteral coerce(Literal encodedValue) {
        String encodedString = Value.lex(encodedValue);
        // strip off the '[' and ']';
        encodedString = encodedString.substring(1, encodedString.length() - 1);

        // This check is needed because "[]" leaves an empty string, and splitting that gives one
        // empty part that parseLong would reject.
        if (encodedString.isEmpty()) {
            return new ArrayLiteral();
        }

        // Splits on a comma followed by at least one space, which is how Arrays.toString writes
        // it: "[3, 7]" becomes "3, 7", which parses to 3 and 7.
        String[] strIds = encodedString.split(",\\s+");

        long[] ids = new long[strIds.length];

        for (int i = 0; i < strIds.length; i++) {
            ids[i] = Long.parseLong(strIds[i]);
        }

        return new ArrayLiteral(ids);
    }
}
