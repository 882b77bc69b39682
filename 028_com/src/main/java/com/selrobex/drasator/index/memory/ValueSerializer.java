/*
 * Encodes values (IRIs, blank nodes, literals and statements) as a one-byte type tag followed by
 * strings, decodes them back, and predicts the encoded length. sizeOf and write take the same
 * branches in the same order, so each predicted length counts the tag plus four bytes and the
 * UTF-8 length of every string that write emits. read dispatches on the tag and recurses for the
 * parts of a statement, which writeStatement emits through the same per-value path.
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
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;

public class ValueSerializer implements ExtendedObjectSerializer<Value>, SizeFunction<Value> {

	/**
	 * read compares tags by equality, not as bit flags, so each value must stay distinct; TRIPLE
	 * and QUAD mark statements, the rest mark single values.
	 */
	public static final byte URI            = 0;
	public static final byte BNODE          = 1;
	public static final byte LITERAL        = 2;
	public static final byte TYPED_LITERAL = 4;
	public static final byte LANG_LITERAL  = 8;

	public static final byte TRIPLE = 16;
	public static final byte QUAD = 32;

	@Override
	public int sizeOf(final Value theValue) {

		if (theValue instanceof IRI) {
			// Example: the IRI with text "ab" counts 1 tag byte + 4 + 2 = 7 bytes.
			return 1 + stringSize(theValue.toString());
		}
		else if (theValue instanceof BNode) {
			return 1 + stringSize(((BNode) theValue).id());
		}
		else if (theValue instanceof Literal) {
			final Literal lit = (Literal)theValue;

			// Language literals are tested first, so they take the label-plus-language form
			// whatever their datatype; xsd:string literals fall to the last branch and store only
			// the label.
			if (Literal.isLanguageLiteral(lit)) {
				return 1 + stringSize(lit.label()) + stringSize(lit.lang().get());
			}
			// if the typed literal's datatype is xsd:string then
			// just serialize as a "simple" literal
			else if (lit.datatype() != Datatype.STRING) {
				return 1 + stringSize(lit.label()) + stringSize(lit.datatypeIRI().toString());
			}
			else {
				return 1 + stringSize(lit.label());
			}
		}

		// Anything that is not an IRI, blank node or literal is cast to Statement here, so another
		// kind of value ends in a ClassCastException rather than the IllegalArgumentException that
		// write throws.
		return sizeOf((Statement) theValue);
	}

	protected int sizeOf(final Statement theStmt) {
		// The context is counted only outside the default graph, matching the TRIPLE or QUAD
		// choice in writeStatement; a default-graph statement of three 2-character IRIs counts 1 +
		// 3 × 7 = 22.
		return 1 + sizeOf(theStmt.subject()) + sizeOf(theStmt.predicate()) + sizeOf(theStmt.object()) + (Values.isDefaultGraph(theStmt.context()) ? 0 : sizeOf(theStmt.context()));
	}

	protected int stringSize(final String theString) {
		// Counts four bytes per string besides its UTF-8 bytes, so a non-ASCII character adds more
		// than one byte.
		return 4 + theString.getBytes(Charsets.UTF_8).length;
	}

	@Override
	public Value read(final ByteReader theReader) throws IOException {
		final byte valueType = theReader.readByte();

		Value aValue = null;
		if (valueType == URI) {
			aValue = Values.iri(theReader.readString());
		}
		else if (valueType == BNODE) {
			aValue = Values.bnode(theReader.readString());
		}
		else if (valueType == TYPED_LITERAL) {
			// The two strings are read in the order writeLiteral writes them: label first, then
			// the datatype IRI, or the language tag in the next branch.
			aValue = Values.literal(theReader.readString(), Values.iri(theReader.readString()));
		}
		else if (valueType == LANG_LITERAL) {
			aValue = Values.literal(theReader.readString(), theReader.readString());
		}
		else if (valueType == LITERAL) {
			aValue = Values.literal(theReader.readString());
		}
		else if (valueType == TRIPLE || valueType == QUAD) {
			// Each part carries its own tag and is read recursively; the casts rely on the bytes
			// having been produced by writeStatement.
			final Resource subject = (Resource) read(theReader);
			final IRI pred = (IRI) read(theReader);
			final Value obj = read(theReader);

			final Resource graph;
			if (valueType == TRIPLE) {
				// A TRIPLE stores no context, so it is restored into the default graph.
				graph = Values.DEFAULT_GRAPH;
			}
			else {
				graph = (Resource) read(theReader);
			}

			aValue = Values.statement(subject, pred, obj, graph);
		}
		else {
			throw new IllegalArgumentException("Unrecognized value type: " + valueType);
		}

		return aValue;
	}

	@Override
	public void write(final Value theValue, final ByteWriter theWriter) throws IOException {
		if (theValue instanceof IRI) {
			writeURI((IRI) theValue, theWriter);
		}
		else if (theValue instanceof BNode) {
			writeBNode((BNode) theValue, theWriter);
		}
		else if (theValue instanceof Literal) {
			writeLiteral((Literal) theValue, theWriter);
		}
		else if (theValue instanceof Statement) {
			writeStatement((Statement) theValue, theWriter);
		}
		else {
			throw new IllegalArgumentException("Unrecognized value type (" + theValue.getClass() + "): " + theValue);
		}
	}

	protected void writeURI(final IRI theURI, final ByteWriter theWriter) throws IOException {
		theWriter.writeByte(URI);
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
		// if the typed literal's datatype is xsd:string then
		// just serialize as a "simple" literal
		else if (theLiteral.datatype() != Datatype.STRING) {
			theWriter.writeByte(TYPED_LITERAL);
			theWriter.writeString(theLiteral.label());
			theWriter.writeString(theLiteral.datatypeIRI().toString());
		}
		else {
			theWriter.writeByte(LITERAL);
			theWriter.writeString(theLiteral.label());
		}
	}

	/**
	 * Write a statement as a triple, or as a quad when it is not in the default graph.
	 *
	 * @param theStmt the statement being written
	 * @param theWriter the stream to serialize the statement to
	 *
	 * @throws IOException if writing fails
	 */
	protected void writeStatement(final Statement theStmt, final ByteWriter theWriter) throws IOException {

		final boolean isDefaultGraph = Values.isDefaultGraph(theStmt.context());

		theWriter.writeByte(isDefaultGraph ? TRIPLE : QUAD);

		write(theStmt.subject(), theWriter);
		// The predicate always gets the URI tag, which read casts back to IRI.
		writeURI(theStmt.predicate(), theWriter);
		write(theStmt.object(), theWriter);

		if (!isDefaultGraph) {
			write(theStmt.context(), theWriter);
		}
	}
}
