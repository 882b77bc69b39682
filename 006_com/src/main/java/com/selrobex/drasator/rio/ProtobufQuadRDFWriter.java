/*
 * Encodes statements into the binary quad layout that ProtobufQuadRDFReader reads. Each distinct
 * value gets a positive long id from an in-memory map, and each statement is written at once as a
 * message of ids into a file-backed buffer. endRDF then writes one dictionary entry per id into a
 * second buffer and copies both buffers to the target stream, dictionary first, each preceded by
 * its byte length as a varint. Calls must run startRDF, then handleStatement any number of times,
 * then endRDF, which closes the target stream and empties both buffers.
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
	
	private final CountingOutputStream mTriplesCount;

	private final CountingOutputStream mDictCount;

	private final OutputStream mWriter;
	
	private final CodedOutputStream mLGCoded;
	
	private final CodedOutputStream mDictCoded;

	/**
	 * Ids start at 1 because getID treats 0, which the map returns for an absent key, as not yet
	 * assigned.
	 */
	private long idx = 1;
	
	private ObjectLongOpenHashMap<Value> map = new ObjectLongOpenHashMap<>();

	/**
	 * Creates a new ProtobufQuadRDFWriter.
	 */
	public ProtobufQuadRDFWriter(final OutputStream theWriter) {
		// Each buffer stays in memory up to 10 MiB (10485760 bytes) and spills to a temporary file
		// beyond that.
		mTriples = new FileBackedOutputStream(10 * 1024 * 1024);
		mDict = new FileBackedOutputStream(10 * 1024 * 1024);
		// The counting wrappers give each section's byte length, which endRDF writes as that
		// section's prefix.
		mTriplesCount = new CountingOutputStream(mTriples);
		mDictCount = new CountingOutputStream(mDict);

		mLGCoded = CodedOutputStream.newInstance(mTriplesCount);
		mDictCoded = CodedOutputStream.newInstance(mDictCount);
		
		mWriter = theWriter;
	}

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.Quad;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		// serialize the default instance of the long graph and the long dictionary
		
		try {
			// These bytes count toward each section's length prefix written in endRDF.
			mDictCount.write(BARC.MappingDictionary.getDefaultInstance().toByteArray());
			mTriplesCount.write(BARC.LongGraph.getDefaultInstance().toByteArray());
		} 
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}	
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		// Now we'll flush out all the mappings to the dictionary
		Iterator<ObjectLongCursor<Value>> iter = map.iterator();
		while (iter.hasNext()) {
			ObjectLongCursor<Value> c = iter.next();

			// The cursor's key is the Value and its value is the id, so the arguments are passed
			// id first.
			appendToDictionary(c.value, c.key);
		}

		Closer closer = Closer.create();

    try {
      closer.register(mWriter);

    	// Both coded streams buffer internally, so they are flushed before the counts are read;
    	// otherwise the prefixes and the copied bytes would miss the tail of each section.
    	mDictCoded.flush();
    	mLGCoded.flush();

    	// Lengths are taken as int to match the 32-bit varint prefixes.
    	int dictSize = (int)mDictCount.getCount();
    	int triplesSize = (int)mTriplesCount.getCount();

    	// now write out the messages
    	int sz = CodedOutputStream.computeRawVarint32Size(dictSize);
    	// The prefix is encoded into an exactly sized array; a 300-byte dictionary, for example,
    	// needs the two bytes 0xAC 0x02.
    	byte[] size = new byte[sz];
    	CodedOutputStream c = CodedOutputStream.newInstance(size);
    	c.writeRawVarint32(dictSize);
    	mWriter.write(size);

    	// The buffer's input stream is registered with the closer, so it is closed in the finally
    	// block along with the target stream.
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
					// Closing runs even after a write failure, and the nested finally still resets
					// both buffers if closing throws.
					closer.close();
				}
				finally {
					// Drops the buffered bytes and deletes any temporary file.
					mDict.reset();
					mTriples.reset();
				}
			}
			catch (IOException e) {
				throw new RDFHandlerException(e);
			}
		}
	}

	private long getID(final Value theValue) throws RDFHandlerException {
		long l = map.get(theValue);
		// For example, the first new value gets 1 and idx moves to 2; seeing that value again
		// returns 1 without growing the map.
		if (l == 0) {
			l = idx++;

			map.put(theValue, l);
		}

		return l;
	}
	
	private BARC.LongStatement.Builder mBuilder = BARC.LongStatement.newBuilder();

	@Override
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
		long s = getID(theStatement.getSubject());
		long p = getID(theStatement.getPredicate());
		long o = getID(theStatement.getObject());
		// -1 marks a missing context; ids start at 1 and only grow, so they do not collide with
		// it.
		long c = theStatement.getContext() == null ? -1 : getID(theStatement.getContext());

		mBuilder.setSubject(s).setPredicate(p).setObject(o);
		if (c != -1) {
			mBuilder.setContext(c);
		}
		else {
			// the builder is reused, so drop any context of the previous statement
			mBuilder.clearContext();
		}

		try {
			// Field number 1 matches the tag the reader loops on, and each message is written with
			// its own length prefix.
			mLGCoded.writeMessage(1, mBuilder.build());
		} 
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void handleNamespace(final String prefix, final String uri) throws RDFHandlerException {
		// ignored
	}

	@Override
	public void handleComment(final String comment) throws RDFHandlerException {
		// ignored
	}
	
	private BARC.LongValueEntry.Builder mEntryBuilder = BARC.LongValueEntry.newBuilder();

	private void appendToDictionary(final long theKey, final Value theValue) throws RDFHandlerException {
		// Both key and value are set on every call, so reusing the builder carries nothing over
		// from the previous entry.
		BARC.LongValueEntry mapEntry = mEntryBuilder.setKey(theKey)
                                                .setValue(Converters.ToSNARL.toValue(theValue))
                                                .build();
		try {
			mDictCoded.writeMessage(1, mapEntry);
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
}
