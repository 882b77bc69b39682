/*
 * Serializes RDF statements in the daisy-chain protobuf layout that ProtobufDaisyChainRDFReader
 * reads. handleStatement gives each distinct Value a positive long id and buffers the statement as
 * a quad of ids, so nothing reaches the output stream until endRDF. endRDF sorts the quads in PSO
 * order and writes the dictionary of id-to-Value entries behind a varint length. It then writes
 * one length-prefixed block for each run of quads sharing context and predicate. Both the
 * dictionary and each block are staged in file-backed buffers because their byte count must be
 * written before them, and the output stream is closed when endRDF finishes.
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
 * <p>A {@link RDFWriter} which serializes the input as a dictionary of values, then for each graph, for each predicate in the graph, all the subjects which
 * belong to the predicate, with a bulk for the objects for the subject.</p>
 *
 * <pre><code>
 * // First, the dictionary:
 * l (dictionary-entry)+ // the random access map
 *
 * // Next, for each graph, for each predicate: s:(o+)+
 * l (l)+ (predicate)* // graph, predicate
 * l (l)* // subject and the object id values
 * </code></pre>
 */
public final class ProtobufDaisyChainRDFWriter extends RDFWriterBase implements RDFWriter {

	private final OutputStream mWriter;

	/**
	 * An unsorted collection of all the data to write when the RDF ends. All the quads are first sorted using the <tt>IndexOrder.PSO</tt>.
	 */
	private final Set<Quad> data = Sets.newHashSet();

    /**
     * Maps each Value to its id; the hppc map returns 0 for an absent key, which is why ids start
     * at 1.
     */
    private ObjectLongOpenHashMap<Value> map = new ObjectLongOpenHashMap<Value>();

    /**
     * Holds encoded dictionary entries, in memory up to 10 MB and then in a temporary file, until
     * their total size is known.
     */
    private final FileBackedOutputStream mDict;

    /**
     * Counts the bytes written into mDict; endRDF writes this count as the dictionary's length
     * prefix.
     */
    private final CountingOutputStream mDictCount;

    private final CodedOutputStream mDictCoded;

	public ProtobufDaisyChainRDFWriter(final OutputStream theWriter) {
		mWriter = theWriter;
        mDict = new FileBackedOutputStream(1024 * 1024 * 10); // 10mbs in memory max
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
            // <l> (<entry>)+
			mDictCount.write(BARC.MappingDictionary.getDefaultInstance().toByteArray());
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	public void endRDF() throws RDFHandlerException {
        // First, sort the quads in psoc order
        final Comparator<Quad> aComparator = IndexComparators.Quads.get(IndexOrder.PSO);

        // Sorting orders the quads before they are indexed; the block loop below opens a new block
        // whenever the context or predicate id differs from the previous quad, so a predicate seen
        // again later simply gets another block.
        final SortedArray<Quad> theData = SortedArray.build(data, aComparator).sort(aComparator);

        MutableTernaryIndex aIndex = IndexUtils.createTernaryIndex(theData, IndexOrder.PSO);


        // Entries are written in hash-map iteration order, not id order; the reader stores them by
        // key, so the order does not matter.
        Iterator<ObjectLongCursor<Value>> iter = map.iterator();

        while (iter.hasNext()) {
            ObjectLongCursor<Value> c = iter.next();
            appendToDictionary(c.value, c.key);
        }

        // <l> (<entry>)+
        Closer aCloser = Closer.create();

        try {
            mDictCoded.flush();
            // The dictionary's byte count is encoded as a varint into an exactly sized array and
            // written ahead of the buffered bytes, matching the reader's readRawVarint32 followed
            // by pushLimit.
            int aDictSize = (int)mDictCount.getCount();
            int sz = CodedOutputStream.computeRawVarint32Size(aDictSize);
            byte[] size = new byte[sz];
            CodedOutputStream c = CodedOutputStream.newInstance(size);
            c.writeRawVarint32(aDictSize);

            mWriter.write(size);

            ByteStreams.copy(aCloser.register(mDict.asByteSource().openStream()), mWriter);

        }
        catch (IOException e) {
            // On failure the output stream is registered so the finally block closes it together
            // with the dictionary stream.
            aCloser.register(mWriter);
            throw new RDFHandlerException(e);
        }
        finally {
            try {
                aCloser.close();
                // Resetting discards the buffered dictionary, including any temporary file.
                mDict.reset();
            }
            catch (IOException e) {
                throw new RDFHandlerException(e);
            }
        }

        // Now write the actual records

        try {
            aCloser.register(mWriter);

            FileBackedOutputStream mTriples = aCloser.register(new FileBackedOutputStream(1024 * 1024 * 10)); // 10mbs in memory max;
            CountingOutputStream mTriplesCount = new CountingOutputStream(mTriples);
            CodedOutputStream mLGCoded = CodedOutputStream.newInstance(mTriplesCount);

            // PredicateRecord

            mTriplesCount.write(BARC.PredicateRecord.getDefaultInstance().toByteArray());

            // bulk records
            BARC.SubjectRecord.Builder aBuilder = null;

            // -3 is a start sentinel distinct from the -1 null-context id and from every
            // dictionary id, which starts at 1, so the first quad always opens a block and a
            // subject record.
            long currPred = -3;
            long currSubj = -3;
            long currCxt  = -3; // -1 is reserved for null

            for(Quad q : aIndex) {
                // A change of context or predicate id closes the current block: the open subject
                // record is written, then the staged block bytes go out behind their varint length
                // and the buffer is reset.
                if (currCxt != q.getContext() || currPred != q.getY()) {
                    if (aBuilder != null) {
                        mLGCoded.writeMessage(3, aBuilder.build());
                        mLGCoded.flush();
                    }

                    if (mTriplesCount.getCount() > 0) {

                        int sz = CodedOutputStream.computeRawVarint32Size((int)mTriplesCount.getCount());
                        byte[] size = new byte[sz];
                        CodedOutputStream c = CodedOutputStream.newInstance(size);
                        c.writeRawVarint32((int)mTriplesCount.getCount());

                        mWriter.write(size);

                        ByteStreams.copy(aCloser.register(mTriples.asByteSource().openStream()), mWriter);

                        mTriples.reset();
                        mTriplesCount = new CountingOutputStream(mTriples);
                        mLGCoded = CodedOutputStream.newInstance(mTriplesCount);
                        mTriplesCount.write(BARC.PredicateRecord.getDefaultInstance().toByteArray());
                    }


                    // Resetting currSubj forces a fresh subject record even when the subject id
                    // equals the last one of the previous block.
                    currSubj = -3;
                    currPred = q.getY();
                    currCxt = q.getContext();

                    // Each block starts with field 1 context id and field 2 predicate id, the
                    // order the reader checks.
                    mLGCoded.writeInt64(1, currCxt);
                    mLGCoded.writeInt64(2, currPred);
                }

                if (currSubj != q.getX()) {

                    // A subject change writes the finished record as field 3, unless it was
                    // already written at the block boundary (currSubj is -3); the single builder
                    // is then reused by setting the new subject and clearing the objects.
                    if (aBuilder != null && currSubj!= -3) {
                        mLGCoded.writeMessage(3, aBuilder.build());
                    }
                    else if (aBuilder == null) {
                        aBuilder = BARC.SubjectRecord.newBuilder();
                    }

                    currSubj = q.getX();
                    aBuilder.setSubject(currSubj);
                    aBuilder.clearObjects();
                }

                aBuilder.addObjects(q.getZ());
            }

            // The last subject record and the last block are written after the loop, since no
            // further key change triggers them.
            if (aBuilder != null) {
                mLGCoded.writeMessage(3, aBuilder.build());
            }

            mLGCoded.flush();

            int sz = CodedOutputStream.computeRawVarint32Size((int)mTriplesCount.getCount());
            byte[] size = new byte[sz];
            CodedOutputStream c = CodedOutputStream.newInstance(size);
            c.writeRawVarint32((int)mTriplesCount.getCount());

            mWriter.write(size);

            ByteStreams.copy(aCloser.register(mTriples.asByteSource().openStream()), mWriter);
            mTriples.reset();

            mWriter.flush();

        }
        catch (IOException e) {
            throw new RDFHandlerException(e);
        }
        finally {
            try {
                aCloser.close();
            }
            catch (IOException e) {
                throw new RDFHandlerException(e);
            }
        }
	}

    private BARC.LongValueEntry.Builder mEntryBuilder = BARC.LongValueEntry.newBuilder();

    /**
     * Adds one id-to-Value entry to the staged dictionary as protobuf field 1, the tag the reader
     * loops on; the shared builder is overwritten on each call.
     */
    private void appendToDictionary(final long theKey, final Value theValue) throws RDFHandlerException {
        BARC.LongValueEntry aEntry = mEntryBuilder.setKey(theKey)
                                                  .setValue(Converters.ToSNARL.toValue(theValue))
                                                  .build();

        try {
            mDictCoded.writeMessage(1, aEntry);
        }
        catch (IOException e) {
            throw new RDFHandlerException(e);
        }
    }

    private long getID(final Value theValue) throws RDFHandlerException {
        long l = map.get(theValue);
        // 0 means absent, so a new value gets map.size()+1. For example, the first statement with
        // three new values gets ids 1, 2 and 3, and a later statement reusing that subject gets 1
        // again.
        if (l == 0) {
            l = map.size()+1;
            map.put(theValue, l);
        }
        return l; // +1 since zero means no matching value
    }

	/**
	 * Namespaces and comments are dropped, because the format stores only statements.
	 */
	@Override
	public void handleNamespace(final String thePrefix, final String theURI) throws RDFHandlerException {
	}

	@Override
	public void handleStatement(final Statement theStatement) throws RDFHandlerException {
        long s = getID(theStatement.getSubject());
        long p = getID(theStatement.getPredicate());
        long o = getID(theStatement.getObject());
        // A missing context is stored as -1, which endRDF writes as the block's context id and the
        // reader maps back to null.
        long c = theStatement.getContext() == null ?
                 -1L : getID(theStatement.getContext());

		// Quads are kept in a set, so a statement repeated with the same ids is written only once.
		data.add(Quads.create(s, p, o, c));
	}

	@Override
	public void handleComment(final String theComment) throws RDFHandlerException {
	}
}
