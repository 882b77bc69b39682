/*
 * Writes RDF literals and reads values as a one-byte header followed by its fields, and sizeOf
 * predicts how many bytes a value takes. Headers handled by read are: 0 for an IRI, 1 for a bnode,
 * 2 for a plain literal, 4 for a typed literal (label then datatype id), 8 for a language literal,
 * 0x0A for a user-defined datatype (label then IRI string), and 16 or 32 for statements.
 * writeLiteral writes the fields in the same order that read expects, so the two must change
 * together.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;

/**
 * <p>A compact value serializer</p>
 */
public class CompactValueSerializer extends ValueSerializer {

	/**
	 * Literal header for a user defined datatype literal: value ^^ &lt;udt&gt;
	 */
	private static final byte UDT_LITERAL = 0x0A;

	@Override
	public int sizeOf(Value theValue) {
		if (theValue instanceof IRI) {
			return 1 + stringSize(theValue.toString());
		}

		if (theValue instanceof BNode) {
			return 1 + stringSize(((BNode) theValue).id());
		}

		if (theValue instanceof Literal) {
			final Literal aLiteral = (Literal) theValue;
			var aDt = aLiteral.datatype();

			// Each literal size is one header byte plus its fields; for example, a typed literal
			// is 1 + stringSize(label) + 4 for the int datatype id.
			if (aDt == Datatype.STRING) {
				// Plain literal
				return 1 + stringSize(aLiteral.label());
			}
			else if (aDt == Datatype.LANG_STRING) {
				// Language literal, store the language tag
				return 1 + stringSize(aLiteral.label()) + stringSize(aLiteral.lang().orElse(""));
			}
			else if (aDt == Datatype.UDF) {
				// User defined datatype literal
				return 1 + stringSize(aLiteral.label()) + stringSize(aLiteral.datatypeIRI().toString());
			}

			// Typed literal: store datatype id
			return 1 + stringSize(aLiteral.label()) + Integer.BYTES;
		}

		// Anything that is not an IRI, bnode or literal is cast to Statement and sent to the
		// Statement overload; a value of another kind fails the cast.
		return sizeOf((Statement) theValue);
	}

	@Override
	public Value read(ByteReader theReader) throws IOException {
		final byte aHeader = theReader.readByte();
		switch (aHeader) {
			case 0:
				return Values.iri(theReader.readString());
			case 1:
				return Values.bnode(theReader.readString());
			case 2:
				return Values.literal(theReader.readString());
			case 4:
				return Values.literal(theReader.readString(), Datatype.of(theReader.readInt()));
			case 8:
				return Values.literal(theReader.readString(), theReader.readString());
			case UDT_LITERAL:
				return Values.literal(theReader.readString(), Values.iri(theReader.readString()));
			// Nested values are decoded by calling read again, in subject, predicate, object
			// order; a graph follows only for 32, and 16 gets the default graph.
			case 16:
			case 32:
				// 16 is a triple in the default graph, 32 a quad with its graph
				final Resource s = (Resource) read(theReader);
				final IRI p = (IRI) read(theReader);
				final Value o = read(theReader);
				final Resource g = aHeader == 16 ? Values.DEFAULT_GRAPH : (Resource) read(theReader);

				return Values.statement(s, p, o, g);
			default:
				// Any header not listed above is rejected, including the header bytes 0x0A's
				// neighbours such as 3.
				throw new IllegalArgumentException("Invalid header: " + aHeader);
		}
	}

	@Override
	protected void writeLiteral(final Literal theLiteral, final ByteWriter theWriter) throws IOException {
		var aDt = theLiteral.datatype();

		// Only language literals may carry a tag.
		assert aDt == Datatype.LANG_STRING || !theLiteral.lang().isPresent();

		if (aDt == Datatype.STRING) {
			// Plain literal
			theWriter.writeByte((byte) 2);
			theWriter.writeString(theLiteral.label());
		}
		else if (aDt == Datatype.LANG_STRING) {
			// Language literal
			theWriter.writeByte((byte) 8);
			theWriter.writeString(theLiteral.label());
			// An absent tag is written as an empty string, so read still finds two strings after
			// header 8.
			theWriter.writeString(theLiteral.lang().orElse(""));
		}
		else if (aDt == Datatype.UDF) {
			// User defined datatype literal
			theWriter.writeByte(UDT_LITERAL);
			theWriter.writeString(theLiteral.label());
			theWriter.writeString(theLiteral.datatypeIRI().toString());
		}
		else {
			// Typed literal: store datatype id
			theWriter.writeByte((byte) 4);
			theWriter.writeString(theLiteral.label());
			// The label comes before the datatype id, matching the readString-then-readInt order
			// in read.
			theWriter.writeInt(theLiteral.datatype().getId());
		}
	}
}
