/*
 * Buffers each handled statement as a quad of dictionary IDs, then in endRDF writes the DaisyChain
 * layout that ProtobufDaisyChainRDFReader reads. The output is a varint length and a dictionary of
 * ID-to-value entries, followed by length-prefixed sections, one per run of equal context and
 * predicate in PSO order. Each section holds the context and predicate IDs and one record per
 * subject listing its object IDs. The dictionary and each section are staged in file-backed
 * buffers so their byte lengths are known before they are copied out. startRDF must come before
 * endRDF, and handleStatement calls in between fill the ID map and the quad set.
 */
package com.selrobex.drasator.rio;

import com.carrotsearch.hppc.ObjectLongOpenHashMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.barc.Converters;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.SortedArray;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.CountingOutputStream;
import com.google.common.io.FileBackedOutputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.helpers.RDFWriterBase;

/**
 * <p>
 * RDFWriter to write data in the DrasatorProtobufRDFFormat.DaisyChain format
 * </p>
 */
public final class ProtobufDaisyChainRDFWriter extends RDFWriterBase implements RDFWriter {
	private final OutputStream mWriter;
	
	/**
	 * A set, so repeated statements are written only once.
	 */
	private final Set<Quad> data = Sets.newHashSet();
	
	/**
	 * Maps each value to its ID. IDs start at 1, because 0 is what the map returns for a missing
	 * key, and -1 is reserved for a missing context.
	 */
	private ObjectLongOpenHashMap<Value> map = new ObjectLongOpenHashMap<Value>();
	private final FileBackedOutputStream mDict;
	private final CountingOutputStream mDictCount;
	private final CodedOutputStream mDictCoded;
	
	public ProtobufDaisyChainRDFWriter(OutputStream theWriter) {
		mWriter = theWriter;
		// Dictionary bytes are kept in memory up to 10485760 bytes (10 MiB) and spill to a
		// temporary file beyond that.
		mDict = new FileBackedOutputStream(10485760);
		mDictCount = new CountingOutputStream(mDict);
		mDictCoded = CodedOutputStream.newInstance(mDictCount);
	}
	
	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.DaisyChain;
	}
	
	@Override
	public void startRDF() throws RDFHandlerException {
		try {
			mDictCount.write(BARC.MappingDictionary.getDefaultInstance().toByteArray()); // placeholder
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
	
	@Override
	public void endRDF() throws RDFHandlerException {
		// The section loop below opens a new section whenever context or predicate changes between
		// consecutive quads, and a new subject record whenever the subject changes, so it depends
		// on this ordering to keep them together.
		Comparator<Quad> aComparator = IndexComparators.Quads.get(IndexOrder.PSO);
		SortedArray<Quad> theData = SortedArray.build(data, aComparator).sort(aComparator);
		
		MutableTernaryIndex aIndex = IndexUtils.createTernaryIndex(theData, IndexOrder.PSO);
		
		// Entries are written in map iteration order; the reader builds its own map, so order does
		// not matter.
		for (Iterator<ObjectLongCursor<Value>> iter = map.iterator(); iter.hasNext();) {
			ObjectLongCursor<Value> c = iter.next();
			appendToDictionary(c.value, c.key);
		}
		
		Closer aCloser = Closer.create();
		try {
			// write the dictionary
			mDictCoded.flush();
			// The coded stream is flushed just before this, so all of its buffered bytes have
			// reached the counter and the size is complete.
			final int aDictSize = (int) mDictCount.getCount();
			
			// The length prefix is encoded into an array of exactly its varint size and written
			// ahead of the dictionary bytes.
			final int sz = CodedOutputStream.computeRawVarint32Size(aDictSize);
			byte[] size = new byte[sz];
			CodedOutputStream c = CodedOutputStream.newInstance(size);
			c.writeRawVarint32(aDictSize);
			
			mWriter.write(size);
			
			ByteStreams.copy((InputStream) aCloser.register(mDict.asByteSource().openStream()), mWriter);
		} catch (IOException e) {
			aCloser.register(mWriter);
			throw new RDFHandlerException(e);
		} finally {
			try {
				aCloser.close();
				// Discards the buffered dictionary, including any temporary file it spilled to.
				mDict.reset();
			} catch (IOException e) {
				throw new RDFHandlerException(e);
			}
		}
		try {
			// Registering the output here makes the final aCloser.close() close it once the
			// sections are written.
			aCloser.register(mWriter);
			
			// write the triples
			FileBackedOutputStream mTriples = aCloser.register(new FileBackedOutputStream(10485760));
			CountingOutputStream mTriplesCount = new CountingOutputStream(mTriples);
			CodedOutputStream mLGCoded = CodedOutputStream.newInstance(mTriplesCount);
			mTriplesCount.write(BARC.PredicateRecord.getDefaultInstance().toByteArray()); // placeholder
			
			BARC.SubjectRecord.Builder aBuilder = null;
			
			// -3 never matches a real ID (values get 1 and up, a missing context gets -1), so the
			// first quad always opens a section and a subject record.
			long currPred = -3L;
			long currSubj = -3L;
			long currCxt = -3L;
			for (Quad q : aIndex) {
				// Example: quads (ctx -1, pred 2, subj 5, obj 7), (-1, 2, 5, 8), (-1, 3, 5, 7)
				// yield a section for pred 2 with record 5:[7, 8]; the third quad writes that
				// record and section out, then starts pred 3.
				if (currCxt != q.getContext() || currPred != q.getY()) { // close the current subject/pred stanza if necessary
					if (aBuilder != null) {
						// Writes the last subject record of the section that is ending, before the
						// section is copied out.
						mLGCoded.writeMessage(3, aBuilder.build());
						mLGCoded.flush();
					}
					
					// change predicate: dump to writer, then build next bytes
					if (mTriplesCount.getCount() > 0) {
						// The buffer is non-empty only after an earlier section has been written
						// into it; that section gets its length prefix and is copied out, then the
						// buffer is reset for the next one.
						int sz = CodedOutputStream.computeRawVarint32Size((int)mTriplesCount.getCount());
						byte[] size = new byte[sz];
						CodedOutputStream c = CodedOutputStream.newInstance(size);
						c.writeRawVarint32((int)mTriplesCount.getCount());
						
						mWriter.write(size);
						
						// copy over the data, and reset
						ByteStreams.copy((InputStream)aCloser.register(mTriples.asByteSource().openStream()), mWriter);
						mTriples.reset();
						mTriplesCount = new CountingOutputStream(mTriples);
						mLGCoded = CodedOutputStream.newInstance(mTriplesCount);
						mTriplesCount.write(BARC.PredicateRecord.getDefaultInstance().toByteArray());
					}
					
					// Resetting the subject forces a new record even when the same subject carries
					// on under a new predicate or context.
					currSubj = -3L;
					currPred = q.getY();
					currCxt = q.getContext();
					mLGCoded.writeInt64(1, currCxt);
					mLGCoded.writeInt64(2, currPred);
				}
				
				if (currSubj != q.getX()) { // push the subject out
					// At the start of a section currSubj is -3, so the record already written when
					// the previous section closed is not written a second time; the builder is
					// then reused.
					if (aBuilder != null && currSubj != -3L) {
						mLGCoded.writeMessage(3, aBuilder.build());
					} else if (aBuilder == null) {
						aBuilder = BARC.SubjectRecord.newBuilder(); // new subject
					}
					
					currSubj = q.getX();
					aBuilder.setSubject(currSubj);
					aBuilder.clearObjects();
				}
				
				aBuilder.addObjects(q.getZ());
			}
			
			// The loop only writes records and sections when something changes, so the final
			// record and section are written out here.
			if (aBuilder != null) { // write out the last subject record
				mLGCoded.writeMessage(3, aBuilder.build());
			}
			mLGCoded.flush();
			
			int sz = CodedOutputStream.computeRawVarint32Size((int)mTriplesCount.getCount());
			byte[] size = new byte[sz];
			CodedOutputStream c = CodedOutputStream.newInstance(size);
			c.writeRawVarint32((int)mTriplesCount.getCount());
			
			mWriter.write(size);
			
			ByteStreams.copy((InputStream)aCloser.register(mTriples.asByteSource().openStream()), mWriter);
			mTriples.reset();
			mWriter.flush();
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		} finally {
			try {
				aCloser.close();
			} catch (IOException e) {
				throw new RDFHandlerException(e);
			}
		}
	}
	
	private BARC.LongValueEntry.Builder mEntryBuilder = BARC.LongValueEntry.newBuilder();
	
	/**
	 * Each entry is written as a field 1 message, which is the tag the reader's dictionary loop
	 * expects.
	 */
	private void appendToDictionary(long theKey, Value theValue) throws RDFHandlerException {
		mEntryBuilder.setKey(theKey).setValue(Converters.ToSNARL.toValue(theValue)).build();
		try {
			mDictCoded.writeMessage(1, mEntryBuilder.build());
		} catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}
	
	private long getID(Value theValue) throws RDFHandlerException {
		long l = map.get(theValue);
		// A 0 result means the value has no ID yet. Because the next ID is size + 1, IDs run 1, 2,
		// 3 in first-seen order.
		if (l == 0L) {
			l = map.size() + 1;
			map.put(theValue, l);
		}
		return l;
	}
	
	@Override
	public void handleStatement(Statement theStatement) throws RDFHandlerException {
		long s = getID(theStatement.getSubject());
		long p = getID(theStatement.getPredicate());
		long o = getID(theStatement.getObject());
		// A null context is encoded as -1, which the reader turns back into a null context.
		long c = (theStatement.getContext() == null) ? -1L : getID(theStatement.getContext());
		data.add(Quads.create(s, p, o, c));
	}
	
	/**
	 * Namespaces and comments are not written to the output.
	 */
	@Override
	public void handleNamespace(String thePrefix, String theUri) throws RDFHandlerException {
		// ignore
	}

	@Override
	public void handleComment(String theComment) throws RDFHandlerException {
		// ignore
	}
}
