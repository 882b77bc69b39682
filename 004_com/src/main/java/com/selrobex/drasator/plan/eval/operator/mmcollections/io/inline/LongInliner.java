/*
 * Turns the value of an order expression into a fixed eight-byte key: one tag byte, then seven
 * payload bytes padded with the filler byte 10. Strings, IRIs and blank nodes keep a length byte
 * and at most their first three chars; numbers keep an int, a float or the upper seven bytes of a
 * long; values with no inlined form get tag 10 and filler. Subclasses choose the byte order of
 * long payloads and supply the read methods that take fields back out of the eight bytes loaded as
 * one long. inlineNoValue writes eight zero bytes instead, a tag of 0 that no value uses.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.impl.LongIntegerLiteral;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes a value as a type tag byte followed by seven bytes of inlined prefix data.
 * Type tags: 1 http IRI, 9 https IRI, 8 other IRI, 2 bnode, 3 boolean, 4 int,
 * 5 long, 6 float, 7 string, 10 not inlined.
 */
public abstract class LongInliner {

    /**
     * These prefixes are stripped before inlining, so the three kept chars come from what follows
     * the scheme.
     */
    private static final String URI_HTTP_PREFIX = "http://";
    private static final String URI_HTTPS_PREFIX = "https://";

    public LongInliner() {
    }

    public final void inlineArgumentLong(final OrderBy theOrderBy,
                                         final ValueSolution theValueSolution,
                                         final ByteWriter theByteWriter) throws IOException {
        // An evaluation error is written as the not-inlined key, tag 10 with seven filler bytes.
        final ValueOrError aValueOrError = theOrderBy.getExpression().evaluate(theValueSolution);

        if (aValueOrError.isError()) {
            dumpNoInline(theByteWriter);
            return;
        }

        Value aValue = aValueOrError.value();
        if (aValue instanceof IRI) {
            String aString = aValue.toString();
            // Example: an IRI made of the http prefix followed by "ab" becomes tag 1, length 2,
            // chars 'a' and 'b', then two filler bytes.
            if (aString.startsWith(URI_HTTP_PREFIX)) {
                theByteWriter.writeByte((byte) 1);
                String aStringValue = aString.substring(URI_HTTP_PREFIX.length());
                inlineString(aStringValue, theByteWriter);
            } else if (aString.startsWith(URI_HTTPS_PREFIX)) {
                theByteWriter.writeByte((byte) 9);
                String aStringValue = aString.substring(URI_HTTPS_PREFIX.length());
                inlineString(aStringValue, theByteWriter);
            } else {
                theByteWriter.writeByte((byte) 8);
                inlineString(aString, theByteWriter);
            }
        } else if (aValue instanceof BNode) {
            theByteWriter.writeByte((byte) 2);
            String aStringValue = aValue.toString();
            inlineString(aStringValue, theByteWriter);
        } else {
            // Anything that is neither an IRI nor a blank node is cast to Literal; any other Value
            // type would throw ClassCastException here.
            Literal aLiteral = (Literal) aValue;
            // Language-tagged literals are keyed by their label under tag 7, the same as plain
            // strings.
            if (Literal.isLanguageLiteral(aLiteral)) {
                theByteWriter.writeByte((byte) 7);
                String aStringValue = aLiteral.label();
                inlineString(aStringValue, theByteWriter);
            } else if (aLiteral.datatype() != Datatype.STRING) {
                inlineTypedLiteral(theByteWriter, aLiteral);
            } else {
                theByteWriter.writeByte((byte) 7);
                String aStringValue = aLiteral.label();
                inlineString(aStringValue, theByteWriter);
            }
        }
    }

    private void inlineString(final String theTruncatedString,
                              final ByteWriter theByteWriter) throws IOException {
        // A length byte plus three chars of two bytes each fill the seven payload bytes and
        // padding makes up any shortfall: "ab" gives length 2, two chars and 2 filler bytes, while
        // an empty string gives length 0 and 6 filler bytes.
        int aStringLength = Math.min(theTruncatedString.length(), 3);
        // Should be 0..3
        theByteWriter.writeByte((byte) aStringLength);
        for (int aIndex = 0; aIndex < aStringLength; aIndex++) {
            theByteWriter.writeChar(theTruncatedString.charAt(aIndex));
        }
        inlineDummy(theByteWriter, 3 * Character.BYTES - aStringLength * Character.BYTES);
    }

    private void inlineTypedLiteral(final ByteWriter theByteWriter,
                                    final Literal theLiteral) throws IOException {
        switch (theLiteral.datatype()) {
            case STRING:
            case LANG_STRING:
                String aStringValue = theLiteral.label();
                theByteWriter.writeByte((byte) 7);
                inlineString(aStringValue, theByteWriter);
                break;

            // Tag 3, one byte for the value, then six filler bytes.
            case BOOLEAN:
                theByteWriter.writeByte((byte) 3);
                theByteWriter.writeByte(Literal.booleanValue(theLiteral) ? (byte) 1 : (byte) 0);
                inlineDummy(theByteWriter, 6);
                break;
            case BYTE:
            case SHORT:
            case INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
            case GYEAR:
                // Four int bytes plus three filler bytes make up the seven payload bytes.
                theByteWriter.writeByte((byte) 4);
                theByteWriter.writeInt(Literal.intValue(theLiteral));
                inlineDummy(theByteWriter, 3);
                break;

            case LONG:
            case UNSIGNED_INT:
            case UNSIGNED_LONG:
                // An unsigned int can exceed the int range, e.g. 3000000000, so it is inlined as a
                // long.
                theByteWriter.writeByte((byte) 5);
                // Only the seven most significant bytes are kept; the lowest byte is dropped.
                inlineLong(theByteWriter, Literal.longValue(theLiteral));
                break;

            case INTEGER:
                theByteWriter.writeByte((byte) 5);

                // A LongIntegerLiteral already holds a long; other integers go through their
                // BigInteger form, so values past the long range are cut to their leading bytes.
                if (theLiteral instanceof LongIntegerLiteral) {
                    inlineLong(theByteWriter, Literal.longValue(theLiteral));
                } else {
                    inlineBigInteger(theByteWriter, theLiteral);
                }
                break;
            case FLOAT:
                // The float bits take four payload bytes and are read back by readFloat through
                // readInt.
                theByteWriter.writeByte((byte) 6);
                theByteWriter.writeFloat(Literal.floatValue(theLiteral));
                inlineDummy(theByteWriter, 3);
                break;
            // Doubles get no inlined form and are keyed with tag 10.
            case DOUBLE:
                dumpNoInline(theByteWriter);
                break;
            default:
                dumpNoInline(theByteWriter);
        }
    }

    /**
     * Eight bytes in all: tag 10 and seven filler bytes, which are also 10.
     */
    private void dumpNoInline(final ByteWriter theByteWriter) throws IOException {
        theByteWriter.writeByte((byte) 10);
        inlineDummy(theByteWriter, 7);
    }

    /**
     * Pads with byte 10, the same value as the not-inlined tag.
     */
    private void inlineDummy(final ByteWriter theByteWriter,
                             final int theBytesNumber) throws IOException {
        for (int i = 0; i < theBytesNumber; i++) {
            theByteWriter.writeByte((byte) 10);
        }
    }

    private void inlineBigInteger(final ByteWriter theByteWriter,
                                  final Literal theLiteral) throws IOException {
        BigInteger aBigInteger = Literal.integerValue(theLiteral);
        // toByteArray gives the minimal two's-complement bytes, most significant first.
        byte[] aValues = aBigInteger.toByteArray();

        // Up to eight bytes means the value fits a long; 2^64 needs nine bytes, 01 followed by
        // eight zeros, so for it the first eight bytes are read instead.
        if (aValues.length <= Long.BYTES) {
            inlineLong(theByteWriter, Literal.longValue(theLiteral));
        } else {
            //Should take the leftmost part
            long aStrippedLongValue = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aValues, 0L, Long.BYTES, true);
            inlineLong(theByteWriter, aStrippedLongValue);
        }
    }

    /**
     * Each shown subclass writes exactly seven bytes here, the value's upper seven, which keeps
     * the key at eight bytes.
     */
    protected abstract void inlineLong(final ByteWriter theByteWriter,
                                       final long theStrippedValue) throws IOException;

    public abstract byte readType(final long theInlinedLongValue);
    public abstract byte readStringLength(final long theInlinedLongValue);
    public abstract char readChar(final long theInlinedLongValue, final int theIndex);
    public abstract boolean readBoolean(final long theInlinedLongValue);

    public abstract int readInt(final long theInlinedLongValue);

    public abstract long readLong(final long theInlinedLongValue);

    /**
     * A float was written with writeFloat into the first four payload bytes, so its bits are read
     * as an int and converted.
     */
    public float readFloat(final long theInlinedLongValue) {
        return Float.intBitsToFloat(readInt(theInlinedLongValue));
    }

    public void inlineNoValue(final ByteWriter theByteWriter) throws IOException {
        // Eight zero bytes, so tag 0 marks a record with no order fields.
        theByteWriter.writeLong(0L);
    }
}
