/*
 * Decodes the DaisyChain binary layout into statements for the configured RDF handler. A
 * varint-length-prefixed dictionary section maps long IDs to values. One or more length-prefixed
 * sections follow, each holding a context ID, a predicate ID and subject records with lists of
 * object IDs. Each subject-object pair becomes a statement, with every ID resolved through the
 * dictionary. Only the InputStream form is supported.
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
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;
import org.openrdf.rio.helpers.RDFParserBase;

/**
 * <p>
 * RDFParser for efficient loading of data stored in a coded stream of DrasatorProtobufRDFFormat.DaisyChain format
 * </p>
 */
public final class ProtobufDaisyChainRDFReader extends RDFParserBase {
	
	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.DaisyChain;
	}
	
	@Override
	public void parse(InputStream theInputStream, String theBaseUri) throws IOException, RDFParseException, RDFHandlerException {
		// A handler must be set before parsing, because every decoded statement is pushed to it.
		Preconditions.checkState(getRDFHandler() != null, "Must specify an RDF handler");
        getRDFHandler().startRDF();
		LongObjectOpenHashMap<Value> map = new LongObjectOpenHashMap<Value>();
		CodedInputStream aCodedInputStream = CodedInputStream.newInstance(theInputStream);
		
		int aDictSize;
		{ // read the dictionary
			aDictSize = aCodedInputStream.readRawVarint32();
			int aOldLimit = aCodedInputStream.pushLimit(aDictSize);
			// The stream's total-size guard is set to the section length plus 1048576 bytes (1
			// MiB) of headroom, so large dictionaries are not rejected.
			aCodedInputStream.setSizeLimit(aDictSize+1048576);
			
			// Field number 1 marks a dictionary entry. The loop stops on any other field number,
			// including the 0 that readTag returns at the pushed limit, or once the bytes read
			// reach the dictionary size.
			int aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
			BARC.LongValueEntry.Builder aBuilder = BARC.LongValueEntry.newBuilder();
			
			while (aTag == 1 && aCodedInputStream.getTotalBytesRead() < aDictSize) {
				aCodedInputStream.readMessage(aBuilder, null);
				map.put(aBuilder.getKey(), Converters.ToSesame.toValue(aBuilder.getValue()));
				aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
			}
			aCodedInputStream.popLimit(aOldLimit);
		}
		
		{// read the data
			int aDataSize = aCodedInputStream.readRawVarint32();
			int aTotalSize = aDataSize + aDictSize;
			// The byte counter restarts for each section, while the size limit tracks the running
			// total of section sizes.
			aCodedInputStream.resetSizeCounter();
			int aOldLimit = aCodedInputStream.pushLimit(aDataSize);
			aCodedInputStream.setSizeLimit(aTotalSize+1048576);
			
			int aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
			long aCxt, aPred;
			URI aPredicate;
			Resource aContext;
			BARC.SubjectRecord.Builder aSubjBuilder;
			// Each section must hold field 1 (context), then field 2 (predicate), then one or more
			// field 3 subject records; any other order throws.
			while (aTag == 1) {
				// read predicate stanza
				aCxt = aCodedInputStream.readInt64();
				
				aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
				if (aTag != 2) {
					throw new RDFHandlerException("Malformed predicate record, expecting predicate id");
				}
				aPred = aCodedInputStream.readInt64();
				
				aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
				if (aTag != 3) {
					throw new RDFHandlerException("Malformed predicate record, expecting subjects");
				}
				
				// lookup pred, cxt
				aPredicate = (URI) map.get(aPred);
				// A context ID of -1 stands for no context and becomes null, which matches how the
				// writer encodes statements without a context.
				aContext = aCxt != -1 ? (Resource) map.get(aCxt) : null;
				
				// Subject records are read until the tag is no longer 3, which includes the 0
				// returned at the section's limit.
				while (aTag == 3) {
					// read subject stanza
					aSubjBuilder = BARC.SubjectRecord.newBuilder();
					aCodedInputStream.readMessage(aSubjBuilder, null);
					
					// lookup subj
					Resource aSubj = (Resource) map.get(aSubjBuilder.getSubject());
					for (long aObj : aSubjBuilder.getObjectsList()) {
					    getRDFHandler().handleStatement(DrasatorValueFactory.instance().createStatement(aSubj, aPredicate, map.get(aObj), aContext));
					}
					
					// get the next tag
					aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
				}
				aCodedInputStream.popLimit(aOldLimit);
				
				// more data to read?
				if (aCodedInputStream.isAtEnd()) {
					// Once the section limit is popped, end of input means no more sections
					// follow; otherwise the next varint is the length of the next section.
					break;
				}
				
				aDataSize = aCodedInputStream.readRawVarint32(); // length of next section
				aTotalSize += aDataSize;
				aCodedInputStream.resetSizeCounter();
				aOldLimit = aCodedInputStream.pushLimit(aDataSize);
				aCodedInputStream.setSizeLimit(aTotalSize+1048576);
				
				aTag = WireFormat.getTagFieldNumber(aCodedInputStream.readTag());
			}
		}
		getRDFHandler().endRDF();
	}
	
	@Override
	public void parse(Reader theReader, String theBaseUri) throws IOException, RDFParseException, RDFHandlerException {
		// Only binary input is supported, so the character-stream form is rejected.
		throw new UnsupportedOperationException();
	}
	
}
