package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.util.Utilities;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.io.IOException;

/**
 * A {@link ValueSerializer} for {@link Value}s that encodes supported non-character based XSD literals
 * (booleans, numerics) efficiently.
 */
public final class BytewiseValueSerializer extends ValueSerializer {

    public static final long NO_VALUE = 0L;

    public static final byte INLINED_HTTP_URI = 1;
    public static final byte INLINED_BNODE = 2;
    public static final byte INLINED_TYPED_BOOLEAN = 3;
    public static final byte INLINED_TYPED_INT = 4;
    public static final byte INLINED_TYPED_LONG = 5;
    public static final byte INLINED_TYPED_FLOAT = 6;

    public static final byte INLINED_STRING = 7;
    public static final byte INLINED_URI = 8;
    public static final byte INLINED_HTTPS_URI = 9;

    public static final byte NO_INLINE = 10;

    /**
     * Returns the number of bytes needed to store the specified literal.
     *
     * @param theLiteral    a literal.
     * @return              the number of bytes needed to store <var>theLiteral</var>.
     */
    private int literalSize(final Literal theLiteral) {
        // These fixed widths must match the bytes serializeTypedLiteral writes for each datatype:
        // boolean 1, int family 4, long 8, float 4, double 8.
        final Datatype theDatatype = theLiteral.datatype();
        switch (theDatatype) {
            case BOOLEAN:
                return 1;
            case INT:
            case SHORT:
            case BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                // Short, byte and the unsigned int, short and byte types are all widened to a
                // 4-byte int.
                return 4;
            case LONG:
            case UNSIGNED_LONG:
                return 8;
            case FLOAT:
                return 4;
            case DOUBLE:
                return 8;
            default:
                // Datatypes not listed fall back to two length-prefixed strings, the label and
                // then the datatype IRI, as in serializeTypedLiteral.
                return stringSize(theLiteral.label()) + stringSize(theLiteral.datatypeIRI().toString());
        }
    }

    /**
     * Serializes <var>theLiteral</var>, which is of type <var>theDatatype</var>, and writes it to <var>theWriter</var>.
     *
     * @param theWriter     the writer.
     * @param theDatatype   the type of <var>theLiteral</var>.
     * @param theLiteral    the literal.
     * @throws IOException  if there is an I/O error while writing <var>theLiteral</var> to <var>theWriter</var>.
     */
    private void serializeTypedLiteral(final ByteWriter theWriter, final Datatype theDatatype, final Literal theLiteral) throws IOException {
        switch (theDatatype) {
            case BOOLEAN:
                // A boolean takes a single byte, 1 for true and 0 for false.
                theWriter.writeByte(Literal.booleanValue(theLiteral) ? ((byte) 1) : ((byte) 0));
                break;
            case INT:
            case SHORT:
            case BYTE:
            case UNSIGNED_INT:
            case UNSIGNED_BYTE:
            case UNSIGNED_SHORT:
                theWriter.writeInt(Literal.intValue(theLiteral));
                break;
            case LONG:
            case UNSIGNED_LONG:
                theWriter.writeLong(Literal.longValue(theLiteral));
                break;
            case FLOAT:
                theWriter.writeFloat(Literal.floatValue(theLiteral));
                break;
            case DOUBLE:
                theWriter.writeDouble(Literal.doubleValue(theLiteral));
                break;
            default:
                // This default branch must stay in step with the default in literalSize.
                theWriter.writeString(theLiteral.label());
                theWriter.writeString(theLiteral.datatypeIRI().toString());
        }
    }

    @Override
    public int sizeOf(final Value theValue) {
        if (theValue instanceof IRI) {
            // One header byte plus the string, which matches the inherited writeURI and
            // writeBNode.
            return 1 + stringSize(theValue.toString());
        }
        else if (theValue instanceof BNode) {
            return 1 + stringSize(((BNode) theValue).id());
        }
        else {
            Literal aLiteral = (Literal) theValue;

            if (Literal.isLanguageLiteral(aLiteral)) {
                // 2 counts the two header bytes that writeLiteral emits before the label and the
                // language tag.
                return 2 + stringSize(aLiteral.label()) + stringSize(aLiteral.lang().get());
            }
            else {
                if (aLiteral.datatype() != Datatype.STRING) {
                    // 6 counts two header bytes plus the 4-byte datatype id, e.g. an INT literal
                    // takes 6 + 4 = 10 bytes.
                    return 6 + literalSize(aLiteral);
                }
                else {
                    // 2 counts the two LITERAL header bytes that writeLiteral emits for a plain
                    // string literal.
                    return 2 + stringSize(aLiteral.label());
                }
            }
        }
    }

    /**
     * Same as {@link ValueSerializer#stringSize(String)}, but computed from the length of the string rather than
     * from its UTF-8 encoding.
     *
     * @param theString  a string.
     * @return           the size of <code>theString</code>.
     */
    protected int stringSize(final String theString) {
        // The size is taken from the char count instead of encoding the string: a 4-byte length
        // prefix plus the length scaled by a power of two with exponent 1.
        return 4 + Utilities.multiplyIntPowerOfTwoAsInt(theString.length(), 1);
    }

    /**
     * IRIs keep the base URI header and string form; only literals use the bytewise layout.
     */
    protected void writeURI(IRI theURI, ByteWriter theWriter) throws IOException {
        // write the type of the resource
        theWriter.writeByte(URI);
        // now write the actual value
        theWriter.writeString(theURI.toString());
    }

    protected void writeBNode(final BNode theNode, final ByteWriter theWriter) throws IOException {
        theWriter.writeByte(BNODE);
        theWriter.writeString(theNode.id());
    }

    protected void writeLiteral(final Literal theLiteral, final ByteWriter theWriter) throws IOException {
        if (Literal.isLanguageLiteral(theLiteral)) {
            theWriter.writeByte(INLINED_URI);

            theWriter.writeByte(INLINED_URI);
            theWriter.writeString(theLiteral.label());
            theWriter.writeString(theLiteral.lang().get());
        }
        else {
            if (theLiteral.datatype() != Datatype.STRING) {
                // Layout is header byte, 4-byte datatype id, header byte, then the fixed-width
                // payload, 6 bytes plus literalSize in all.
                theWriter.writeByte(INLINED_TYPED_INT);
                theWriter.writeInt(theLiteral.datatype().getId());
                theWriter.writeByte(INLINED_TYPED_INT);
                serializeTypedLiteral(theWriter, theLiteral.datatype(), theLiteral);
            }
            else {
                theWriter.writeByte(LITERAL);

                theWriter.writeByte(LITERAL);
                theWriter.writeString(theLiteral.label());
            }
        }
    }
}
