/*
 * Turns RDF values into bytes and back: one header byte naming the kind (IRI, blank node, plain,
 * typed or language-tagged literal), then one or two strings. write sends each kind to its own
 * writer method, and read picks the matching rebuild from the header byte. sizeOf predicts the
 * byte count of that layout: one header byte plus stringSize for each string written.
 * MemoryMappingDictionary uses this class to save and reload its values.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.memory.ExtendedObjectSerializer;
import com.google.common.base.Charsets;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;

/**
 * <p>
 * A generic value serializer
 * </p>
 *
 * @see BytewiseValueSerializer
 */
public class ValueSerializer implements ExtendedObjectSerializer<Value>, SizeFunction<Value> {
    /**
     * uri indicator
     */
    public static final byte URI = 0;
    /**
     * bnode indicator
     */
    public static final byte BNODE = 1;
    /**
     * plain literal indicator
     */
    public static final byte LITERAL = 2;
    /**
     * {@link Literal} with a datatype
     */
    public static final byte TYPED_LITERAL = 4;

    /**
     * {@link Literal} with a language tag
     */
    public static final byte LANG_LITERAL = 8;

    /**
     * Return a new {@link ValueSerializer}.
     */
    public ValueSerializer() {
        super();
    }

    @Override
    public int sizeOf(final Value theValue) {
        // Matches writeURI: one header byte, then the IRI's string form.
        if (theValue instanceof IRI) {
            return 1 + stringSize(theValue.toString());
        }
        else if (theValue instanceof BNode) {
            return 1 + stringSize(((BNode) theValue).id());
        }
        else {
            Literal aLiteral = (Literal) theValue;

            // lang().get() is only reached after isLanguageLiteral returned true; the label and
            // the tag are counted as two separate strings.
            if (Literal.isLanguageLiteral(aLiteral)) {
                return 1 + stringSize(aLiteral.label()) + stringSize(aLiteral.lang().get());
            }
            else {
                if (aLiteral.datatype() != Datatype.STRING) {
                    // A typed literal stores its label and its datatype IRI. For example, label
                    // "5" counts 1 + (4 + 1) + (4 + bytes of the IRI).
                    return 1 + stringSize(aLiteral.label()) + stringSize(aLiteral.datatypeIRI().toString());
                }
                else {
                    return 1 + stringSize(aLiteral.label());
                }
            }
        }
    }

    /**
     * Returns the number of bytes that will be required to store the specified {@code theString}.
     *
     * @param theString Some string
     * @return The number of bytes required.
     */
    protected int stringSize(final String theString) {
        // Counts UTF-8 bytes, not chars. For example, "é" is one char but two bytes, giving 6.
        return 4 + theString.getBytes(Charsets.UTF_8).length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value read(final ByteReader theReader) throws IOException {
        // The strings after the header are read in the same order the write methods wrote them, so
        // both sides must change together.
        final byte aHeader = theReader.readByte();

        Value aValue = null;

        if (aHeader == URI) {
            aValue = Values.iri(theReader.readString());
        }
        else if (aHeader == BNODE) {
            aValue = Values.bnode(theReader.readString());
        }
        else if (aHeader == TYPED_LITERAL) {
            // The label comes before the datatype IRI, matching writeLiteral.
            aValue = Values.literal(theReader.readString(), Values.iri(theReader.readString()));
        }
        else if (aHeader == LANG_LITERAL) {
            aValue = Values.literal(theReader.readString(), theReader.readString());
        }
        else if (aHeader == LITERAL) {
            aValue = Values.literal(theReader.readString());
        }

        // An unknown header gives null and reads nothing past the header. A null here makes
        // MemoryMappingDictionary's reload fail at add's null check.
        return aValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(final Value theValue, final ByteWriter theWriter) throws IOException {
        if (theValue instanceof IRI) {
            writeURI((IRI) theValue, theWriter);
        }
        else if (theValue instanceof BNode) {
            writeBNode((BNode) theValue, theWriter);
        }
        else {
            // Any value that is not an IRI or BNode is cast to Literal, so any other Value type
            // throws ClassCastException.
            writeLiteral((Literal) theValue, theWriter);
        }
    }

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
            theWriter.writeByte(LANG_LITERAL);
            theWriter.writeString(theLiteral.label());
            theWriter.writeString(theLiteral.lang().get());

        }
        else {
            // Literals of the STRING datatype skip the datatype IRI and take the shorter LITERAL
            // form below.
            if (theLiteral.datatype() != Datatype.STRING) {
                theWriter.writeByte(TYPED_LITERAL);
                theWriter.writeString(theLiteral.label());
                theWriter.writeString(theLiteral.datatypeIRI().toString());
            }
            else {
                theWriter.writeByte(LITERAL);
                theWriter.writeString(theLiteral.label());
            }
        }
    }
}
