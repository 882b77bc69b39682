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
import org.openrdf.rio.helpers.RDFParserBase;

/**
 * Reads a varint-sized dictionary section of tag-1 entries mapping ids to values. Then reads
 * varint-sized data sections, each holding one predicate record: context (tag 1), predicate (tag
 * 2), then subject records (tag 3).
 */
public final class ProtobufDaisyChainRDFReader extends RDFParserBase {
	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.DaisyChain;
	}

	@Override
	public void parse(final InputStream theInputStream, final String theBaseUri) throws IOException, RDFParseException, RDFHandlerException {
		// The handler must be set before parsing.
		Preconditions.checkState(getRDFHandler() != null, "Must specify an RDF handler");

		getRDFHandler().startRDF();

		LongObjectHashMap<Value> map = new LongObjectHashMap<>();

		CodedInputStream aCodedInputStream = CodedInputStream.newInstance(theInputStream);

		// gets the starting size of the dictionary section
		int aDictSize = aCodedInputStream.readRawVarint32();

		// set a limit at the end of the dictionary section
		int aOldLimit = aCodedInputStream.pushLimit(aDictSize);
		// set size limit for the dictionary + 1MB
		aCodedInputStream.setSizeLimit(aDictSize + 1024 * 1024);

		// running total of the sizes of all sections read so far
		int aTotalSize = aDictSize;

		// read the mapping dictionary
		int aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());

		BARC.LongValueEntry.Builder aBuilder = BARC.LongValueEntry.newBuilder();
		// readTag returns 0 at the pushed limit, which also ends the loop.
		while (aTag == 1 && aCodedInputStream.getTotalBytesRead() < aDictSize) {
			aBuilder.clear();
			aCodedInputStream.readMessage(aBuilder, null);
			map.put(aBuilder.getKey(), Converters.ToSesame.toValue(aBuilder.getValue()));

			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
		}

		// run out of dictionary. Pop it.
		aCodedInputStream.popLimit(aOldLimit);

		// After the dictionary comes the size of the first data section.
		int aDataSize = aCodedInputStream.readRawVarint32();
		// set size for data section + previous size
		aTotalSize += aDataSize;

		// reset the size counter so we don't run over
		aCodedInputStream.resetSizeCounter();

		// set tmp limit at new data size
		aOldLimit = aCodedInputStream.pushLimit(aDataSize);
		// set the limit at total size + 1MB
		aCodedInputStream.setSizeLimit(aDictSize + aDataSize + 1024 * 1024);

		// read the predicate records, one per data section
		aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());

		// Fields must arrive in the order 1, 2, 3. Any other order throws.
		while (aTag == 1) {
			long aCxt = aCodedInputStream.readInt64();
			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
			if (aTag != 2)
				throw new RDFHandlerException("Malformed predicate record, expecting predicate id");

			long aPred = aCodedInputStream.readInt64();
			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
			if (aTag != 3)
				throw new RDFHandlerException("Malformed predicate record, expecting subjects");

			IRI aPredicate = (IRI) map.get(aPred);

			// A context id of -1 marks the default graph, which is read back as a null context.
			Resource aContext = aCxt != -1 ? (Resource) map.get(aCxt) : null;

			while (aTag == 3) {
				final BARC.SubjectRecord.Builder aSubjBuilder = BARC.SubjectRecord.newBuilder();
				aCodedInputStream.readMessage(aSubjBuilder, null);

				Resource aSubj = (Resource) map.get(aSubjBuilder.getSubject());
				for (long aObj : aSubjBuilder.getObjectsList()) {
					getRDFHandler().handleStatement(DrasatorValueFactory.instance().createStatement(aSubj, aPredicate, map.get(aObj), aContext));
				}

				aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
			}

			aCodedInputStream.popLimit(aOldLimit);
			// When the stream is exhausted, parsing ends. Otherwise another size-prefixed section
			// follows.
			if (aCodedInputStream.isAtEnd())
				break;

			aDataSize = aCodedInputStream.readRawVarint32();
			aTotalSize += aDataSize;
			// The byte counter restarts for each section, and the size limit grows with the
			// running total plus 1MB.
			aCodedInputStream.resetSizeCounter();
			aOldLimit = aCodedInputStream.pushLimit(aDataSize);
			aCodedInputStream.setSizeLimit(aTotalSize + 1024 * 1024);
			aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
		}

		getRDFHandler().endRDF();
	}

	@Override
	public void parse(final Reader theReader, final String theBaseUri) throws IOException, RDFParseException, RDFHandlerException {
		throw new UnsupportedOperationException();
	}
}
