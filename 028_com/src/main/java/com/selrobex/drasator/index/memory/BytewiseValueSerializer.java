package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.util.Utilities;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.io.IOException;

public final class BytewiseValueSerializer extends ValueSerializer {

	public static final long NO_VALUE = 0L;

	/**
	 * Type marker for writing a bnode
	 */
	public static final byte INLINED_BNODE = 1;

	/**
	 * Type marker for writing a typed boolean literal
	 */
	public static final byte INLINED_TYPED_BOOLEAN = 2;

	/**
	 * Type marker for writing a typed int literal
	 */
	public static final byte INLINED_TYPED_INT = 3;

	/**
	 * Type marker for writing a typed long literal
	 */
	public static final byte INLINED_TYPED_LONG = 4;

	/**
	 * Type marker for writing a typed float literal
	 */
	public static final byte INLINED_TYPED_FLOAT = 5;

	/**
	 * Type marker for writing a simple literal
	 */
	public static final byte INLINED_STRING = 6;

	/**
	 * Type marker for writing an internal identifier
	 */
	public static final byte NO_INLINE = 7;

	/**
	 * Bytes of the value payload only, excluding headers. This must match serializeTypedLiteral.
	 * For example, SHORT and BYTE are widened to a 4-byte int, and other datatypes store the label
	 * plus the datatype IRI as two strings.
	 */
	private int literalSize(final Literal theLiteral) {
		Datatype theDatatype = theLiteral.datatype();

		switch (theDatatype) {
			case BOOLEAN:
				return 1;
			case INT:
			case SHORT:
			case BYTE:
			case UNSIGNED_INT:
			case UNSIGNED_BYTE:
			case UNSIGNED_SHORT:
				return 4;
			case LONG:
			case UNSIGNED_LONG:
				return 8;
			case FLOAT:
				return 4;
			case DOUBLE:
				return 8;
			default:
				return stringSize(theLiteral.label()) + stringSize(theLiteral.datatypeIRI().toString());
		}
	}

	private void serializeTypedLiteral(final ByteWriter theWriter, final Datatype theDatatype, final Literal theLiteral) throws IOException {
		switch (theDatatype) {
			case BOOLEAN:
				theWriter.writeByte(Literal.booleanValue(theLiteral) ? (byte) 1 : (byte) 0);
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
				theWriter.writeString(theLiteral.label());
				theWriter.writeString(theLiteral.datatypeIRI().toString());
				break;
		}
	}

	/**
	 * Get the number of bytes the serialized representation of the value will require.
	 *
	 * @param theValue the value to get the size of
	 * @return the number of bytes required to serialize the value
	 */
	@Override
	public int sizeOf(final Value theValue) {
		if (theValue instanceof Statement) {
			// header + string
			return 1 + stringSize(theValue.toString());
		}

		if (theValue instanceof IRI) {
			return 1 + stringSize(theValue.toString());
		}

		if (theValue instanceof BNode) {
			return 1 + stringSize(((BNode) theValue).id());
		}

		if (theValue instanceof Literal) {
			Literal aLiteral = (Literal) theValue;

			if (Literal.isLanguageLiteral(aLiteral)) {
				// Counts the two header bytes, because writeLiteral writes marker 8 twice.
				return 2 + stringSize(aLiteral.label()) + stringSize(aLiteral.lang().get());
			}

			if (aLiteral.datatype() != Datatype.STRING) {
				// typed literal: 2 headers + datatype id + value
				return 6 + literalSize(aLiteral);
			}
			else {
				// simple literal: 2 headers + string
				return 2 + stringSize(aLiteral.label());
			}
		}

		// Any value that is not one of the types above fails this cast with a ClassCastException.
		return sizeOf((Statement) theValue);
	}

	@Override
	protected int stringSize(String theString) {
		// A 4-byte length prefix plus length times 2^1, so two bytes per char. For example, "abc"
		// gives 4 + 6 = 10.
		return 4 + Utilities.multiplyIntPowerOfTwoAsInt(theString.length(), 1);
	}

	@Override
	protected void writeURI(final IRI theURI, final ByteWriter theWriter) throws IOException {
		// Header byte 0 marks an IRI, the same header CompactValueSerializer.read expects.
		theWriter.writeByte((byte) 0);
		theWriter.writeString(theURI.toString());
	}

	@Override
	protected void writeBNode(final BNode theNode, final ByteWriter theWriter) throws IOException {
		theWriter.writeByte(INLINED_BNODE);
		theWriter.writeString(theNode.id());
	}

	@Override
	protected void writeLiteral(final Literal theLiteral, final ByteWriter theWriter) throws IOException {
		if (Literal.isLanguageLiteral(theLiteral)) {
			// The language marker is written twice, and sizeOf counts both bytes.
			theWriter.writeByte((byte) 8);
			theWriter.writeByte((byte) 8);
			theWriter.writeString(theLiteral.label());
			theWriter.writeString(theLiteral.lang().get());
		}
		else {
			// typed literal
			if (theLiteral.datatype() != Datatype.STRING) {
				// Marker, 4-byte datatype id, then the marker again before the payload: 6 bytes of
				// overhead.
				theWriter.writeByte((byte) 4);
				theWriter.writeInt(theLiteral.datatype().getId());
				theWriter.writeByte((byte) 4);
				serializeTypedLiteral(theWriter, theLiteral.datatype(), theLiteral);
			}
			else {
				// simple literal
				theWriter.writeByte((byte) 2);
				theWriter.writeByte((byte) 2);
				theWriter.writeString(theLiteral.label());
			}
		}
	}
}
