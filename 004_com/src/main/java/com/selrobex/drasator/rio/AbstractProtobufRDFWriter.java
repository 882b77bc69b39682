/*
 * Base for binary RDF writers that buffer output in two temporary streams, a value dictionary and
 * a triples area, and write them out as size-prefixed sections when endRDF is called. Subclasses
 * turn values into ids with getID, write dictionary entries with appendToDictionary and emit
 * sections in _endRDF using writeBytesWithSize. endRDF then closes the output and both buffers.
 */
package com.selrobex.drasator.rio;

import com.carrotsearch.hppc.ObjectLongHashMap;
import com.selrobex.barc.Converters;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.io.ByteSourceOutputStream;
import com.google.common.io.ByteSource;
import com.google.common.io.Closer;
import com.google.common.primitives.Ints;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import org.openrdf.model.Value;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.helpers.AbstractRDFWriter;

abstract class AbstractProtobufRDFWriter extends AbstractRDFWriter implements RDFWriter {

	/**
	 * Maps each value to its id. getID reads 0 as absent, so real ids start at 1.
	 */
	protected final ObjectLongHashMap<Value> map = new ObjectLongHashMap();

	protected final OutputStream mWriter;
	protected final ByteSourceOutputStream mDict;
	protected final ByteSourceOutputStream mTriples;

	protected CodedOutputStream mLGCoded;
	protected CodedOutputStream mDictCoded;

	public AbstractProtobufRDFWriter(final OutputStream theWriter) {
		mWriter = theWriter;
		mTriples = ByteSourceOutputStream.deleteOnClose(10 * 1024 * 1024);
		mDict = ByteSourceOutputStream.deleteOnClose(10 * 1024 * 1024);
		// These coded streams buffer internally, so they must be flushed before the underlying
		// buffer's bytes are read or copied.
		mLGCoded = CodedOutputStream.newInstance(mTriples);
		mDictCoded = CodedOutputStream.newInstance(mDict);
	}

	@Override
	public final void endRDF() throws RDFHandlerException {
		// Guava's Closer closes the registered streams in reverse order when the block exits, even
		// if _endRDF throws; an IOException from either becomes an RDFHandlerException.
		try (final Closer mCloser = Closer.create()) {
			mCloser.register(mWriter);
			mCloser.register(mDict);
			mCloser.register(mTriples);

			_endRDF();
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void handleNamespace(final String thePrefix, final String theUri) throws RDFHandlerException {
		// N/A
	}

	@Override
	public void handleComment(final String theComment) throws RDFHandlerException {
		// N/A
	}

	protected abstract void _endRDF() throws IOException;

	protected void writeBytesWithSize(final ByteSource bytes) throws IOException {
		// The section length must fit in an int; checkedCast throws for sizes above
		// Integer.MAX_VALUE.
		int size = Ints.checkedCast(bytes.size());
		// The prefix is the length as a varint, so a 300-byte section gets a 2-byte prefix
		// followed by its 300 bytes.
		int sz = CodedOutputStream.computeRawVarint32Size(size);
		byte[] sizeBytes = new byte[sz];
		CodedOutputStream sizeStream = CodedOutputStream.newInstance(sizeBytes);
		sizeStream.writeRawVarint32(size);
		// Flushing pushes the varint into sizeBytes before the array is written.
		sizeStream.flush();
		mWriter.write(sizeBytes);
		bytes.copyTo(mWriter);
	}

	protected long getID(final Value theValue) throws RDFHandlerException {
		long id = map.get(theValue);

		// Ids are dense because entries are never removed: the first new value gets 0 + 1 = 1 and
		// the second gets 2.
		if (id == 0L) {
			// first id assigned is 1
			id = map.size() + 1;
			map.put(theValue, id);
		}

		return id;
	}

	private BARC.LongValueEntry.Builder mEntryBuilder = BARC.LongValueEntry.newBuilder();

	protected void appendToDictionary(final long theKey, final Value theValue) throws RDFHandlerException {
		mEntryBuilder.setKey(theKey).setValue(Converters.ToSNARL.toValue(theValue)).build();

		try {
			// Each entry is written as a length-delimited field 1 into the dictionary buffer,
			// which is the form a reader loops over by tag.
			mDictCoded.writeMessage(1, mEntryBuilder.build());
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
}
