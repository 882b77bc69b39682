/*
 * Serializes statements in the daisy-chain binary format. handleStatement only records id quads.
 * _endRDF sorts them in PSO order and writes the dictionary section. It then writes one
 * size-prefixed section for each run of quads sharing a context and predicate, each holding that
 * pair followed by subject records that carry their object ids. ProtobufDaisyChainRDFReader reads
 * sections in this layout.
 */
package com.selrobex.drasator.rio;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.MutableTernaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.SortedArray;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSource;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.Set;

import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;

public final class ProtobufDaisyChainRDFWriter extends AbstractProtobufRDFWriter implements RDFWriter {

	/**
	 * A set, so equal quads are stored once.
	 */
	private final Set<Quad> data = Sets.newHashSet();

	public ProtobufDaisyChainRDFWriter(final OutputStream theWriter) {
		super(theWriter);
	}

	@Override
	public RDFFormat getRDFFormat() {
		return DrasatorProtobufRDFFormat.DaisyChain;
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		try {
			mDict.write(BARC.MappingDictionary.getDefaultInstance().toByteArray());
		}
		catch (IOException e) {
			throw new RDFHandlerException(e);
		}
	}

	@Override
	protected void _endRDF() throws IOException {
		Comparator<Quad> aComparator = IndexComparators.Quads.get(IndexOrder.PSO);

		SortedArray<Quad> theData = SortedArray.build(data, aComparator).sort(aComparator);

		final MutableTernaryIndex aIndex = IndexUtils.createTernaryIndex(theData, IndexOrder.PSO);

		// Entries follow the map's iteration order rather than id order; each entry carries its
		// own key, so order is not needed to rebuild the mapping.
		for (final ObjectLongCursor<Value> cursor : map) {
			appendToDictionary(cursor.value, cursor.key);
		}

		mDictCoded.flush();

		writeBytesWithSize(mDict.asByteSource());

		mTriples.write(BARC.PredicateRecord.getDefaultInstance().toByteArray());

		BARC.SubjectRecord.Builder aBuilder = null;

		// -3 matches no real id (values start at 1, the default context is -1), so the first quad
		// always opens a new section and a new subject.
		long currPred = -3;
		long currSubj = -3;
		long currCxt = -3;

		for (Quad quad : aIndex) {
			// On a change of context or predicate: write the pending subject record, emit the
			// buffered section, and restart the buffer with a new coded stream before writing the
			// context (field 1) and predicate (field 2).
			if (currCxt != quad.getContext() || currPred != quad.getY()) {
				if (aBuilder != null) {
					mLGCoded.writeMessage(3, aBuilder.build());
					mLGCoded.flush();
				}

				final ByteSource aBytes = mTriples.asByteSource();

				// Empty buffers are skipped, so no zero-length section is emitted.
				if (aBytes.size() > 0) {
					writeBytesWithSize(aBytes);
					mTriples.reset();
					mLGCoded = CodedOutputStream.newInstance(mTriples);
					mTriples.write(BARC.PredicateRecord.getDefaultInstance().toByteArray());
				}

				// Resetting the subject stops the record just written above from being written a
				// second time under the new predicate.
				currSubj = -3;
				currPred = quad.getY();
				currCxt = quad.getContext();
				mLGCoded.writeInt64(1, currCxt);
				mLGCoded.writeInt64(2, currPred);
			}
			// On a subject change, write the previous subject's record unless the group has just
			// started; one builder is created and then reused.
			if (currSubj != quad.getX()) {
				if (aBuilder != null && currSubj != -3)
					mLGCoded.writeMessage(3, aBuilder.build());
				else if (aBuilder == null)
					aBuilder = BARC.SubjectRecord.newBuilder();
				currSubj = quad.getX();
				aBuilder.setSubject(currSubj);
				aBuilder.clearObjects();
			}

			// Same-context quads (s1,p,o1), (s1,p,o2), (s2,p,o3) become the records s1:[o1,o2] and
			// s2:[o3].
			aBuilder.addObjects(quad.getZ());
		}

		if (aBuilder != null) {
			mLGCoded.writeMessage(3, aBuilder.build());
		}

		mLGCoded.flush();

		// The final section is written even when no statements were handled.
		writeBytesWithSize(mTriples.asByteSource());
		mWriter.flush();
	}

	@Override
	public void handleStatement(Statement theStatement) throws RDFHandlerException {
		long subjectId = getID(theStatement.getSubject());
		long predicateId = getID(theStatement.getPredicate());
		long objectId = getID(theStatement.getObject());
		// A null context is stored as -1, which the reader maps back to a null context.
		long contextId = theStatement.getContext() == null ? -1 : getID(theStatement.getContext());
		data.add(Quads.create(subjectId, predicateId, objectId, contextId));
	}
}
