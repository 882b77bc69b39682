/*
 * Reads the binary quad format in two length-prefixed sections and reports each decoded statement
 * to the RDF handler between startRDF and endRDF. The first section is a dictionary of entries,
 * each pairing a long id with a value, and these are loaded into an id-to-value map. The second
 * section is a list of statements whose subject, predicate, object and context are such ids,
 * resolved through that map. The whole dictionary is therefore read before any statement, which is
 * the layout ProtobufQuadRDFWriter produces.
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

public final class ProtobufQuadRDFReader extends RDFParserBase {

	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}

	@Override
	public void parse(final InputStream theInput, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		// A handler must be set before parse is called; otherwise checkState throws
		// IllegalStateException before any input is read.
		Preconditions.checkState(getRDFHandler() != null, "Must specify an RDF handler");

		getRDFHandler().startRDF();
		
		// Holds every id-to-value pair from the dictionary section, and the statement loop below
		// looks each of its ids up here.
		LongObjectOpenHashMap<Value> map = new LongObjectOpenHashMap<Value>();
		
	    CodedInputStream coded = CodedInputStream.newInstance(theInput);
		int dictSize = coded.readRawVarint32();
		
    	// The limit makes readTag return 0 at the end of the dictionary bytes, so the loop below
    	// stops there instead of reading statement bytes as entries. The size limit is raised to
    	// the section size plus 1 MiB, e.g. 300 + 1048576 = 1048876 bytes for a 300-byte
    	// dictionary.
    	int oldLimit = coded.pushLimit(dictSize);
	    coded.setSizeLimit(dictSize + 1024 * 1024);
		int tag;
		tag = WireFormat.getTagFieldNumber(coded.readTag());
		
		BARC.LongValueEntry.Builder entryBuilder = BARC.LongValueEntry.newBuilder();
		while (tag == 1 && coded.getTotalBytesRead() < dictSize) {
	    	coded.readMessage(entryBuilder, null);
	        
	        map.put(entryBuilder.getKey(), Converters.ToSesame.toValue(entryBuilder.getValue()));
	        
			tag = WireFormat.getTagFieldNumber(coded.readTag());
	    }
	    coded.popLimit(oldLimit);
	    
		int lgSize = coded.readRawVarint32();
		int totalSize = dictSize + lgSize;
	    // Resetting the counter makes the new size limit apply to the statement section on its
	    // own.
	    coded.resetSizeCounter();
	    coded.pushLimit(lgSize);
	    coded.setSizeLimit(dictSize + lgSize + 1024 * 1024);
	    
	    BARC.LongStatement.Builder stmtBuilder = BARC.LongStatement.newBuilder();
		tag = WireFormat.getTagFieldNumber(coded.readTag());
		// Stops on any tag other than field 1, including the 0 that readTag yields at the pushed
		// limit or at the end of input.
		while (tag == 1 && coded.getTotalBytesRead() < totalSize) {
	    	coded.readMessage(stmtBuilder, null);
	        
	    	// The subject and context must map to a Resource and the predicate to a URI, or the
	    	// casts throw ClassCastException. A context id of -1 marks a statement with no context
	    	// and becomes null.
	    	getRDFHandler().handleStatement(DrasatorValueFactory.instance().createStatement((Resource) map.get(stmtBuilder.getSubject()),
	                                                                                  (URI) map.get(stmtBuilder.getPredicate()),
	                                                                                  map.get(stmtBuilder.getObject()),
	                                                                                  stmtBuilder.getContext() != -1 ? (Resource) map.get(stmtBuilder.getContext()) : null));
	        
			tag = WireFormat.getTagFieldNumber(coded.readTag());
	    }
	    
		getRDFHandler().endRDF();
	}

	@Override
	public void parse(final Reader theReader, final String theBase) throws IOException, RDFParseException, RDFHandlerException {
		throw new UnsupportedOperationException();
	}
}
