/*
 * Encodes RDF statements into the binary quad format read by ProtobufQuadRDFReader, replacing each
 * distinct value with a long id. handleStatement writes each statement at once, as ids, into a
 * triples buffer, while getID collects the values in a value-to-id map. endRDF then writes one
 * dictionary entry per mapped value. It copies to the target stream a varint size and the
 * dictionary bytes, followed by a varint size and the statement bytes. Both buffers stay in memory
 * up to 10 MiB and then move to a temporary file. One use is startRDF, any number of statements,
 * then endRDF, which closes the target stream.
 */
package com.selrobex.drasator.rio;

import com.carrotsearch.hppc.ObjectLongOpenHashMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.barc.Converters;
import com.selrobex.barc.rdf.BARC;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.helpers.RDFWriterBase;

public final class ProtobufQuadRDFWriter extends RDFWriterBase implements RDFWriter {

	private final FileBackedOutputStream mTriples;
	private final FileBackedOutputStream mDict;
	
	/**
	 * These count the bytes that reach each buffer, giving the size prefixes that endRDF writes.
	 */
	private final CountingOutputStream mTriplesCount;
	private final CountingOutputStream mDictCount;

	private final OutputStream mWriter;
	private final CodedOutputStream mLGCoded;
	private final CodedOutputStream mDictCoded;
	
	/**
	 * Next id to hand out. It starts at 1 because the map's get yields 0 for a value not yet
	 * mapped, and getID takes 0 to mean absent.
	 */
	private long idx = 1L;
	
	private ObjectLongOpenHashMap<Value> map = new ObjectLongOpenHashMap<Value>();    

	public ProtobufQuadRDFWriter(OutputStream theWriter) {
		mTriples = new FileBackedOutputStream(10 * 1024 * 1024);
		mDict = new FileBackedOutputStream(10 * 1024 * 1024);		
		mTriplesCount = new CountingOutputStream(mTriples);
		mDictCount = new CountingOutputStream(mDict); 
		mLGCoded = CodedOutputStream.newInstance(mTriplesCount);
		mDictCoded = CodedOutputStream.newInstance(mDictCount);	
		mWriter = theWriter;
	}
	
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}
	
	public void startRDF() throws RDFHandlerException {
		try {
			mDictCount.write(BARC.MappingDictionary.getDefaultInstance().toByteArray());
			mTriplesCount.write(BARC.LongGraph.getDefaultInstance().toByteArray());
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
	
	public void endRDF() throws RDFHandlerException {
		Iterator<ObjectLongCursor<Value>> iter = map.iterator();
		
		while (iter.hasNext()) {
			ObjectLongCursor<Value> c = iter.next();
			appendToDictionary(c.value, c.key);
		}
		
		Closer closer = Closer.create();
		try {
			closer.register(mWriter);
			// The coded streams buffer their output, so they are flushed before the counts are
			// read and the buffers copied; otherwise the sizes and the copied bytes would lack the
			// unflushed tail.
			mDictCoded.flush();
			mLGCoded.flush();			
	        int dictSize = (int) mDictCount.getCount();
	        int triplesSize = (int) mTriplesCount.getCount();        
	        
	        // The prefix takes as many bytes as the varint needs, e.g. 2 bytes for a 300-byte
	        // dictionary, since 300 lies between 128 and 16383.
	        int sz = CodedOutputStream.computeRawVarint32Size(dictSize);
	    	byte[] size = new byte[sz];
	    	CodedOutputStream c = CodedOutputStream.newInstance(size);
	    	c.writeRawVarint32(dictSize);
	  
	    	mWriter.write(size);
	        ByteStreams.copy(closer.register(mDict.asByteSource().openStream()), mWriter);
	        
	        sz = CodedOutputStream.computeRawVarint32Size(triplesSize);
	    	size = new byte[sz];
	    	c = CodedOutputStream.newInstance(size);
	    	c.writeRawVarint32(triplesSize);
	        
	    	mWriter.write(size);
	    	
	        ByteStreams.copy(closer.register(mTriples.asByteSource().openStream()), mWriter);
	        mWriter.flush();
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
		finally {
			try {
				try {
					// Closes the target stream and the opened buffer sources, then resets both
					// buffers even when closing fails, which clears them and deletes any temporary
					// file.
					closer.close();
				}
				finally {
					mDict.reset();
					mTriples.reset();
				}
			}
			catch (IOException e) {
				throw new RDFHandlerException(e);
			}
		}		
	}
	
	private long getID(Value theValue) throws RDFHandlerException {
		long id = map.get(theValue);
		if (id == 0) {
			id = idx++;
			map.put(theValue, id);			
		}
		return id;
	}
	
	private BARC.LongStatement.Builder mBuilder = BARC.LongStatement.newBuilder();
	
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
		// Ids are assigned in the order subject, predicate, object, context. A first statement
		// whose four values are all new gets 1, 2, 3 and 4, and a repeated value keeps the id it
		// got first.
		final long s = getID(theStatement.getSubject());
		final long p = getID(theStatement.getPredicate());
		final long o = getID(theStatement.getObject());
		// A null context is written as -1, the marker the reader turns back into a null context.
		final long c = theStatement.getContext() == null ? -1 : getID(theStatement.getContext());
	
		mBuilder.setSubject(s).setPredicate(p).setObject(o);
		
		if (c != -1) {
			mBuilder.setContext(c);
		}
		else {
			// the builder is reused, so a context from a previous statement must not carry over
			mBuilder.setContext(-1);
		}
		
		try {
			mLGCoded.writeMessage(1, mBuilder.build());
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
	
	public void handleNamespace(final String theS, final String theS2) throws RDFHandlerException {
		// ignoring these
	}
	
	public void handleComment(final String theS) throws RDFHandlerException {
		// ignoring these
	}

	private BARC.LongValueEntry.Builder mEntryBuilder = BARC.LongValueEntry.newBuilder();
	
	private void appendToDictionary(final long theKey, final Value theValue) throws RDFHandlerException {

		mEntryBuilder.setKey(theKey).setValue(Converters.ToSNARL.toValue(theValue)).build();
		
		try {
			mDictCoded.writeMessage(1, mEntryBuilder.build());
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
}
