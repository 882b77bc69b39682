/*
 * Decodes the byte stream written by ProtobufDaisyChainRDFWriter and passes each statement to the
 * RDF handler. It first reads a length-prefixed dictionary of id-to-Value entries into a map. It
 * then reads a sequence of length-prefixed blocks, each giving a context id and a predicate id
 * followed by subject records whose object ids expand to one statement apiece. A handler must be
 * set before parse, and only byte streams are accepted.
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
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFParserBase;

/**
 * <p>{@link org.openrdf.rio.RDFParser} for the daisy chain protobuf format.</p>
 */
public final class ProtobufDaisyChainRDFReader extends RDFParserBase {

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.DaisyChain;
	}

	@Override
	public void parse(final InputStream theInputStream, final String theBaseURI) throws IOException, RDFParseException, RDFHandlerException {
		Preconditions.checkState(getRDFHandler() != null, "Must specify an RDF handler");

		RDFHandler aHandler = getRDFHandler();

		aHandler.startRDF();

		LongObjectOpenHashMap<Value> map = new LongObjectOpenHashMap<Value>();
		CodedInputStream aCodedInputStream = CodedInputStream.newInstance(theInputStream);
		// The dictionary is a varint byte count followed by its entries; pushLimit confines reads
		// to those bytes, and the size limit allows them plus one megabyte of slack.
		int aDictSize = aCodedInputStream.readRawVarint32(); // Length of dictionary
		int aOldLimit = aCodedInputStream.pushLimit(aDictSize);
		aCodedInputStream.setSizeLimit(aDictSize + 1024 * 1024);

		int aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag()); // Dictionary entry
		BARC.LongValueEntry.Builder aBuilder = BARC.LongValueEntry.newBuilder();
		// Each entry is field 1; at the pushed limit readTag yields 0, so field number 0 also ends
		// the loop.
		while (aTag == 1 && aCodedInputStream.getTotalBytesRead() < aDictSize) {
			aBuilder.clear();
			aCodedInputStream.readMessage(aBuilder, null);
			map.put(aBuilder.getKey(), Converters.ToSesame.toValue(aBuilder.getValue()));
			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag()); // Dictionary entry
		}
		aCodedInputStream.popLimit(aOldLimit);

		int aDataSize = aCodedInputStream.readRawVarint32(); // Length of data
		int aTotalSize = aDataSize + aDictSize;
		// Resetting the byte counter restarts the size-limit count for the data part, whose limit
		// covers this block, the dictionary size and the slack.
		aCodedInputStream.resetSizeCounter();

		aOldLimit = aCodedInputStream.pushLimit(aDataSize);
		aCodedInputStream.setSizeLimit(aDictSize + aDataSize + 1024 * 1024);

		aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
		// Each pass handles one block: field 1 context id, field 2 predicate id, then repeated
		// field 3 subject records; any other order raises RDFHandlerException.
		while (aTag == 1) {
			long aCxt = aCodedInputStream.readInt64(); // c
			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());

			if (aTag != 2) {
				throw new RDFHandlerException("Malformed predicate record, expecting predicate id");
			}

			long aPred = aCodedInputStream.readInt64(); // p
			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());

			if (aTag != 3) {
				throw new RDFHandlerException("Malformed predicate record, expecting subjects");
			}

			URI aPredicate = (URI) map.get(aPred);
			// A context id of -1 is what the writer stores for a statement without context, so
			// those statements get a null context here.
			Resource aContext = aCxt != -1L ? (Resource) map.get(aCxt) : null;

			Resource aSubj;
			while (aTag == 3) {
				BARC.SubjectRecord.Builder aSubjBuilder = BARC.SubjectRecord.newBuilder();
				aCodedInputStream.readMessage(aSubjBuilder, null);

				aSubj = (Resource) map.get(aSubjBuilder.getSubject());

				for (long aObj : aSubjBuilder.getObjectsList()) {
					aHandler.handleStatement(DrasatorValueFactory.instance().createStatement(aSubj, aPredicate, map.get(aObj), aContext));
				}

				// Past the block's limit readTag returns 0, which ends the subject loop for this
				// block.
				aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
			}

			aCodedInputStream.popLimit(aOldLimit);

			if (aCodedInputStream.isAtEnd()) {
				break; // break loop
			}

			// With input left, the next varint is the following block's byte count; the size limit
			// is raised by it so each block stays within bounds.
			aDataSize = aCodedInputStream.readRawVarint32();
			aTotalSize += aDataSize;
			aCodedInputStream.resetSizeCounter();

			aOldLimit = aCodedInputStream.pushLimit(aDataSize);
			aCodedInputStream.setSizeLimit(aTotalSize + 1024 * 1024);

			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
		}

		aHandler.endRDF();
	}

	@Override
	public void parse(final Reader theReader, final String theBaseURI) throws IOException, RDFParseException, RDFHandlerException {
		// Only InputStream input is supported; character readers are rejected.
		throw new UnsupportedOperationException();
	}
}
