/*
 * Reads a binary quad stream laid out as two length-prefixed sections: a dictionary of numbered
 * values, then statements whose subject, predicate, object and context are numbers looked up in
 * that dictionary. parse first fills an in-memory map from number to Value, then resolves each
 * statement through that map and hands it to the RDF handler between startRDF and endRDF. Only the
 * InputStream form of parse is supported.
 */
package com.selrobex.drasator.rio;

import com.carrotsearch.hppc.LongObjectOpenHashMap;
import com.selrobex.barc.Converters;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.google.common.base.Preconditions;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFParserBase;

public final class ProtobufQuadRDFReader extends RDFParserBase {

	/**
	 * Creates a new ProtobufQuadRDFReader.
	 */
	public ProtobufQuadRDFReader() {
	}

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}
	
	@Override
	public void parse(final InputStream theInputStream, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// A handler must be set before parsing, because every parsed statement is delivered
		// through it.
		Preconditions.checkState(getRDFHandler() != null, "Must specify an RDF handler");

		getRDFHandler().startRDF();

		LongObjectOpenHashMap<Value> map = new LongObjectOpenHashMap<>();

		CodedInputStream codedInput = CodedInputStream.newInstance(theInputStream);
		
		// The varint prefix gives the dictionary section's byte length. Pushing it as a limit
		// makes readTag return 0 at the section's end, which stops the loop below.
		int dictSize = codedInput.readRawVarint32();
		int oldLimit = codedInput.pushLimit(dictSize);
		// Caps the total bytes read at the section size plus 1 MiB of slack; for a 4096-byte
		// dictionary the cap is 4096 + 1048576 = 1052672.
		codedInput.setSizeLimit(dictSize + (1024 * 1024));

		// Dictionary entries are field 1, so any other field number, including 0 at the limit,
		// ends the dictionary or leaves it empty.
		int tag = WireFormat.getTagFieldNumber(codedInput.readTag());

		BARC.LongValueEntry.Builder entryBuilder = BARC.LongValueEntry.newBuilder();
		
		// Load the dictionary...
		while (tag == 1 && codedInput.getTotalBytesRead() < dictSize) {
			
			// readMessage merges, so drop the previous entry first
			entryBuilder.clear();
			codedInput.readMessage(entryBuilder, null);
			
			// Keys map to already converted Values, so statements can be rebuilt without decoding
			// values again; a repeated key replaces the earlier value.
			map.put(entryBuilder.getKey(), Converters.ToSesame.toValue(entryBuilder.getValue()));
			
			tag = WireFormat.getTagFieldNumber(codedInput.readTag());
		}
		
		// Restores the previous limit so the statement section's prefix can be read past the
		// dictionary bytes.
		codedInput.popLimit(oldLimit);

		// Now, we need to read the rest of the file til there's nothing left.
		int dataSize = codedInput.readRawVarint32();
		// Statements are read while the byte count stays under the two sections' combined length
		// and field 1 keeps appearing.
		int totalSize = dataSize + dictSize;

		// Reset the size limit counter..
		codedInput.resetSizeCounter();

		codedInput.pushLimit(dataSize);
		// The size cap is raised to cover both sections plus 1 MiB of slack, so the statement
		// section fits.
		codedInput.setSizeLimit(dictSize + dataSize + (1024 * 1024));
				
		BARC.LongStatement.Builder stmtBuilder = BARC.LongStatement.newBuilder();

		tag = WireFormat.getTagFieldNumber(codedInput.readTag());

		while (tag == 1 && codedInput.getTotalBytesRead() < totalSize) {
			stmtBuilder.clear();
			codedInput.readMessage(stmtBuilder, null);
			
			// A context of -1 means the statement has no named graph, so null is passed; an id
			// that is absent from the dictionary yields null from the map.
			Statement stmt = DrasatorValueFactory.instance()
			                                    .createStatement((Resource)map.get(stmtBuilder.getSubject()),
			                                                     (URI)map.get(stmtBuilder.getPredicate()),
			                                                     map.get(stmtBuilder.getObject()),
			                                                     stmtBuilder.getContext() != -1 ? (Resource)map.get(stmtBuilder.getContext()) : null);

	    getRDFHandler().handleStatement(stmt);
			
			tag = WireFormat.getTagFieldNumber(codedInput.readTag());
		}

    getRDFHandler().endRDF();
	}

	@Override
	public void parse(final Reader theReader, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// Only byte input is accepted, since the format is binary.
		throw new UnsupportedOperationException();
	}
}
