/*
 * Encodes one ORDER BY expression value per call into a fixed eight-byte record whose first byte
 * is a type tag, and declares abstract readers that decode such a record from a long.
 * inlineArgumentLong evaluates the expression, sorts the value into IRI, blank node or literal,
 * and hands it to inlineString, inlineTypedLiteral or dumpNoInline. Each of these pads its payload
 * to full width with 7 bytes. The namespace table is mutable per-instance state, so the tag an IRI
 * gets depends on the order in which namespaces are first seen.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import com.selrobex.common.io.ByteWriter;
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
import java.util.HashMap;
import java.util.Map;

public abstract class LongInliner {

    /**
     * Maps each namespace to its tag byte, filled the first time an IRI from it is seen; indexes
     * follow encounter order, so they agree only within one instance.
     */
    private final Map<String, Byte> mNameSpaces = new HashMap<>();

    /**
     * Next free namespace tag. It starts at 8 to avoid the fixed tags 1 to 7 and stops being
     * assigned at 127, so indexes 8 to 126 leave room for 119 namespaces.
     */
    private byte mNameSpaceIndex = 8;

    public abstract byte readType(long theInlinedLongValue);

    public abstract byte readStringLength(long theInlinedLongValue);

    public abstract char readChar(long theInlinedLongValue, int theIndex);

    public abstract boolean readBoolean(long theInlinedLongValue);

    public abstract int readInt(long theInlinedLongValue);

    public abstract long readLong(long theInlinedLongValue);

    /**
     * Reinterprets the four payload bytes that readInt yields as IEEE 754 float bits, matching the
     * tag 5 record written with writeFloat.
     */
    public float readFloat(long theInlinedLongValue) {
        return Float.intBitsToFloat(readInt(theInlinedLongValue));
    }

    public final void inlineArgumentLong(OrderBy theOrderBy, ValueSolution theValueSolution, ByteWriter theByteWriter)
            throws IOException {

        // Writes exactly one record for the value, and each branch returns after its own write so
        // nothing is written twice.
        final ValueOrError aValueOrError = theOrderBy.getExpression().evaluate(theValueSolution);

        // An evaluation error still gets a record, so the slot keeps its width; it becomes the
        // no-inline record.
        if (aValueOrError.isError()) {
            dumpNoInline(theByteWriter);
            return;
        }

        // Let's try to inline value
        final Value aValue = aValueOrError.value();

        if (aValue instanceof IRI) {

            final IRI aUri = (IRI) aValue;
            final String aNameSpace = aUri.namespace();
            // A namespace already in the table reuses its tag, so IRIs sharing a namespace differ
            // only in the first three chars of their local name.
            final Byte aIndex = mNameSpaces.get(aNameSpace);

            if (aIndex != null) {
                theByteWriter.writeByte(aIndex);
                inlineString(aUri.localName(), theByteWriter);
                return;
            }

            // A new index is claimed only while the counter is below 127. For example, with the
            // counter at 126 the namespace takes 126 and the counter moves to 127, after which
            // every new namespace falls to the else branch.
            if (mNameSpaceIndex < Byte.MAX_VALUE) {

                // The counter is copied before the increment so the tag written is the one just
                // stored in the map.
                final byte aNameSpaceIndex = mNameSpaceIndex;

                mNameSpaces.put(aNameSpace, mNameSpaceIndex);

                mNameSpaceIndex++;

                theByteWriter.writeByte(aNameSpaceIndex);
                inlineString(aUri.localName(), theByteWriter);
            }
            else {
                // namespace table is full, inline as a plain string
                theByteWriter.writeByte((byte) 6);
                // Falls back to the whole IRI text under the string tag, so only its first three
                // chars are kept.
                inlineString(aValue.toString(), theByteWriter);
            }

            return;
        }

        // Blank nodes get tag 1 plus the first three chars of their text form.
        if (aValue instanceof BNode) {
            theByteWriter.writeByte((byte) 1);
            final String aStringValue = aValue.toString();
            inlineString(aStringValue, theByteWriter);
            return;
        }

        // Any value that is not an IRI, blank node or literal is not inlined.
        if (!(aValue instanceof Literal)) {
            dumpNoInline(theByteWriter);
            return;
        }

        // Values is a Literal

        final Literal aLiteral = (Literal) aValue;

        // Language-tagged literals are treated as strings: the label is kept and the language tag
        // is dropped.
        if (Literal.isLanguageLiteral(aLiteral)) {
            theByteWriter.writeByte((byte) 6);
            final String aStringValue = aLiteral.label();
            inlineString(aStringValue, theByteWriter);
            return;
        }

        final Datatype aDataType = aLiteral.datatype();

        // Non-string datatypes go to the typed encoder, while plain strings fall through to the
        // string tag below.
        if (aDataType != Datatype.STRING) {
            inlineTypedLiteral(theByteWriter, aLiteral);
            return;
        }

        theByteWriter.writeByte((byte) 6);
        final String aStringValue = aLiteral.label();
        inlineString(aStringValue, theByteWriter);
    }

    /**
     * Writes a length byte, up to three chars and filler, so the part after the caller's tag spans
     * seven bytes. "hello" writes 3, h, e, l and no filler; "ab" writes 2, a, b and two filler
     * bytes; "" writes 0 and six filler bytes.
     */
    public void inlineString(String theTruncatedString, ByteWriter theByteWriter) throws IOException {

        // at most 3 chars fit in the remaining 6 bytes
        final int aStringLength = Math.min(theTruncatedString.length(), 3);

        // The stored length is the capped one, so "abc" and "abcdef" encode the same.
        theByteWriter.writeByte((byte) aStringLength);

        for (int aIndex = 0; aIndex < aStringLength; aIndex++) {
            theByteWriter.writeChar(theTruncatedString.charAt(aIndex));
        }

        inlineDummy(theByteWriter, 6 - aStringLength * 2);
    }

    /**
     * Writes tag and payload for one typed literal, with every case padded to eight bytes in
     * total; doubles and unlisted datatypes get the no-inline record.
     */
    public void inlineTypedLiteral(ByteWriter theByteWriter, Literal theLiteral) throws IOException {

        switch (theLiteral.datatype()) {
            case BOOLEAN:
                theByteWriter.writeByte((byte) 2);
                theByteWriter.writeByte(Literal.booleanValue(theLiteral) ? (byte) 1 : (byte) 0);
                inlineDummy(theByteWriter, 6);
                break;
            case INT:
            case SHORT:
            case BYTE:
            case GYEAR:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                // Tag 3 with a four-byte int plus three filler bytes; all of these datatypes are
                // read through intValue.
                theByteWriter.writeByte((byte) 3);
                theByteWriter.writeInt(Literal.intValue(theLiteral));
                inlineDummy(theByteWriter, 3);
                break;

            case INTEGER:
                // Integers backed by a long go straight to the range check, while other INTEGER
                // literals are sized through their BigInteger form first.
                if (theLiteral instanceof LongIntegerLiteral) {

                    final long aValue = Literal.longValue(theLiteral);
                    if (checkLongAndDump(theByteWriter, aValue)) {
                        return;
                    }
                    inlineLong(theByteWriter, Literal.longValue(theLiteral));
                }
                else {

                    inlineBigInteger(theByteWriter, theLiteral);
                }
                break;

            // An unsigned int can exceed the int range, e.g. 3000000000, so it is inlined as a
            // long.
            case LONG:
            case UNSIGNED_INT:
            case UNSIGNED_LONG: {
                final long aValue = Literal.longValue(theLiteral);
                if (checkLongAndDump(theByteWriter, aValue)) {
                    return;
                }
                inlineLong(theByteWriter, aValue);
                break;
            }

            // Tag 5 with the float's four bytes plus three filler bytes.
            case FLOAT:
                theByteWriter.writeByte((byte) 5);
                theByteWriter.writeFloat(Literal.floatValue(theLiteral));
                inlineDummy(theByteWriter, 3);
                break;
            // A double needs all eight bytes, leaving no room for a tag, so it is never inlined.
            case DOUBLE:
                dumpNoInline(theByteWriter);
                break;
            // inlineArgumentLong routes STRING literals down its own path, so STRING reaches this
            // case only from other callers.
            case STRING:
            case LANG_STRING: {
                final String aStringValue = theLiteral.label();
                theByteWriter.writeByte((byte) 6);
                inlineString(aStringValue, theByteWriter);
                break;
            }
            default:
                dumpNoInline(theByteWriter);
                break;

        }
    }

    // only values whose magnitude fits in 48 bits can be inlined
    private boolean checkLongAndDump(ByteWriter theByteWriter, long aValue) throws IOException {
        // Math.abs(Long.MIN_VALUE) stays negative and its shift is not above zero, so it needs its
        // own test. Otherwise any value with a bit set above bit 47 is rejected: 2^48 =
        // 281474976710656 shifts to 1 and is dumped, while 2^48 - 1 and -5 pass.
        if (aValue == Long.MIN_VALUE || (Math.abs(aValue) >> 48) > 0) {
            dumpNoInline(theByteWriter);
            return true;
        }
        // On success only the tag 4 byte is written, so the caller must follow with inlineLong; a
        // true result means the full record is already written.
        theByteWriter.writeByte((byte) 4);

        return false;
    }

    public void dumpNoInline(ByteWriter theByteWriter) throws IOException {
        theByteWriter.writeByte((byte) 7);
        // Tag 7 is followed by seven more 7 bytes, since the filler byte equals this tag.
        inlineDummy(theByteWriter, 7);
    }

    public void inlineDummy(ByteWriter theByteWriter, int theBytesNumber) throws IOException {
        for (int i = 0; i < theBytesNumber; i++) {
            theByteWriter.writeByte((byte) 7);
        }
    }

    public void inlineBigInteger(ByteWriter theByteWriter, Literal theLiteral) throws IOException {
        final BigInteger aBigInteger = Literal.integerValue(theLiteral);
        // toByteArray gives the minimal two's-complement form, so eight bytes or fewer means the
        // value fits in a long; 2^63 needs nine bytes including its sign byte and is dumped.
        final byte[] aValues = aBigInteger.toByteArray();

        if (aValues.length <= 8) {
            final long aValue = Literal.longValue(theLiteral);
            if (checkLongAndDump(theByteWriter, aValue)) {
                return;
            }
            inlineLong(theByteWriter, aValue);
        }
        else {
            dumpNoInline(theByteWriter);
        }
    }

    /**
     * Eight zero bytes, so the tag is 0, which no other encoder here writes.
     */
    public void inlineNoValue(ByteWriter theByteWriter) throws IOException {
        theByteWriter.writeLong(0);
    }

    /**
     * Writes the long payload after the tag 4 byte from checkLongAndDump and must complete the
     * record started there.
     */
    protected abstract void inlineLong(ByteWriter theByteWriter, long theValue) throws IOException;

}
