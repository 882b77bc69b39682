/*
 * Parses the Quad binary layout from a byte stream into a Sesame RDF handler. A varint size
 * prefixes a dictionary of id-to-value entries, which are collected into an in-memory map. A
 * second varint size prefixes the statement messages, whose subject, predicate, object and context
 * ids are resolved through that map. The resulting statements are emitted between startRDF and
 * endRDF. Character-based input is refused.
 */
package com.selrobex.drasator.rio;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.selrobex.barc.Converters;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.base.Preconditions;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.AbstractRDFParser;

/**
 * <p>
 * An {@link org.openrdf.rio.RDFParser} for the Quad RDF mapping dictionary based format: a size-prefixed dictionary
 * of id to value entries followed by a size-prefixed list of statements made of those ids.
 * </p>
 */
public final class ProtobufQuadRDFReader extends AbstractRDFParser {

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}

	@Override
	public void parse(final InputStream theInputStream, final String theBase) throws IOException, RDFParseException, RDFHandlerException {

		// The handler must be set before parsing; otherwise checkState throws
		// IllegalStateException before anything is read.
		Preconditions.checkState(getRDFHandler() != null, "Must specify an RDF handler");

		getRDFHandler().startRDF();

		int aSize;
		int aOldLimit;
		int aDataSize;
		int aTotalSize;
		int aTag;
		LongObjectHashMap<Value> map = new LongObjectHashMap<>();
		BARC.LongValueEntry.Builder aBuilder;
		CodedInputStream aCodedInputStream = CodedInputStream.newInstance(theInputStream);

		aSize = aCodedInputStream.readRawVarint32();

		// The limit stops reads at the end of the dictionary, and the size limit is raised by 1
		// MiB so that a large section is not rejected by protobuf's default cap.
		aOldLimit = aCodedInputStream.pushLimit(aSize);
		aCodedInputStream.setSizeLimit(aSize + 1048576);

		aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());

		aBuilder = BARC.LongValueEntry.newBuilder();
		// At the pushed limit readTag returns 0, so the tag's field number becomes 0 and the loop
		// ends even if the byte check has not stopped it yet.
		while (aTag == 1 && aCodedInputStream.getTotalBytesRead() < aSize) {
			aBuilder.clear();
			aCodedInputStream.readMessage(aBuilder, null);
			// A duplicate key replaces the value stored earlier.
			map.put(aBuilder.getKey(), Converters.ToSesame.toValue(aBuilder.getValue()));
			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
		}

		aCodedInputStream.popLimit(aOldLimit);
		// The statement section's varint can only be read once the dictionary limit is popped.
		aDataSize = aCodedInputStream.readRawVarint32();
		aTotalSize = aDataSize + aSize;

		// Restarts the byte counter so that the size limit counts from the start of the statement
		// section.
		aCodedInputStream.resetSizeCounter();
		aCodedInputStream.pushLimit(aDataSize);
		aCodedInputStream.setSizeLimit(aTotalSize + 1048576);

		BARC.LongStatement.Builder aStmt = BARC.LongStatement.newBuilder();
		aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());

		while (aTag == 1 && aCodedInputStream.getTotalBytesRead() < aTotalSize) {
			aStmt.clear();
			aCodedInputStream.readMessage(aStmt, null);
			// A context id of -1 becomes a null context, producing a plain triple. An id missing
			// from the dictionary yields null from the map.
			getRDFHandler().handleStatement(DrasatorValueFactory.instance().createStatement((Resource) map.get(aStmt.getSubject()),
					  (IRI) map.get(aStmt.getPredicate()),
					  map.get(aStmt.getObject()),
					  aStmt.getContext() != -1
					  ? (Resource) map.get(aStmt.getContext())
					  : null));
			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
		}

		getRDFHandler().endRDF();
	}

	@Override
	public void parse(final Reader theReader, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// Only binary input streams are supported.
		throw new UnsupportedOperationException();
	}


}
