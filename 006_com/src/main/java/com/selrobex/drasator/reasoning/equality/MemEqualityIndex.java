/*
 * Keeps owl:sameAs classes in memory as a union-find forest: a primitive long-to-long map from
 * each ID to its parent. The root of a class is its largest ID and has no entry of its own. build
 * feeds every owl:sameAs quad of the reader into add, which merges classes; getCanonical follows
 * parents to the root and compresses the path. Iteration and getEquivalents resolve each stored
 * entry to its root, so their results reflect all merges made so far.
 */
package com.selrobex.drasator.reasoning.equality;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Comparator;
import java.util.Iterator;

import org.openrdf.model.vocabulary.OWL;

/**
 * <p>An in-memory equality index</p>
 *
 */
public class MemEqualityIndex extends AbstractEqualityIndex implements EqualityIndex {

	private LongLongMap mMap;

	MemEqualityIndex(final Metadata theOptions) {
		super(theOptions);
		mMap = new LongLongOpenHashMap();
	}

	public void build(final IndexReader theReader) {
		final Iterator<Quad> aIt = IndexOrders.selectIterator(theReader, IndexOrder.PSO).second(theReader.getMappings().getID(OWL.SAMEAS)).iterator();
		while (aIt.hasNext()) {
			Quad aQuad = aIt.next();
			add(aQuad.getX(), aQuad.getZ());
		}
	}

	/**
	 * Union step: the larger root becomes the parent of the smaller root and of the ID first
	 * linked to it. On an empty map, add(3, 5) stores 3->5 and add(5, 7) then stores 5->7;
	 * getCanonical(3) then reaches 7 and rewrites 3->7. Equal roots mean the IDs are already
	 * joined, so nothing changes.
	 */
	public void add(long aID1, long aID2) {
		long aCanonical1 = find(aID1);
		long aCanonical2 = find(aID2);

		if (aCanonical1 < aCanonical2) {
			// aCanonical2 will be the canonical of aID1 and aID2
			mMap.put(aID1, aCanonical2);
			mMap.put(aCanonical1, aCanonical2);
		}
		else if (aCanonical1 > aCanonical2) {
			// aCanonical1 will be the canonical of aID1 and aID2
			mMap.put(aID2, aCanonical1);
			mMap.put(aCanonical2, aCanonical1);
		}
	}

	private long find(long theID) {
		long aCanonical = mMap.get(theID);

		// An absent key reads as 0, so a stored value of 0 or below counts as no parent and marks
		// theID as a root.
		if (aCanonical <= 0) {
			return theID;
		}

		aCanonical = find(aCanonical);
		// Path compression: points theID straight at the root to shorten later lookups.
		mMap.put(theID, aCanonical);
		return aCanonical;
	}

	public long getCanonical(long theID) {
		return find(theID);
	}

	public LongIterator getEquivalents(long theID) {
		final LongArrayList aEquivalents = new LongArrayList();

		final long aCanonical = getCanonical(theID);

		// Roots have no entry, so the canonical is added explicitly before every map entry is
		// scanned; the cost is linear in the map size.
		aEquivalents.add(aCanonical);

		for (LongLongCursor aCursor : mMap) {
			if (getCanonical(aCursor.value) == aCanonical) {
				aEquivalents.add(aCursor.key);
			}
		}

		return LongIterators.forArray(aEquivalents.buffer, 0, aEquivalents.elementsCount);
	}

	public SkippingIterator<EqualityTuple> iterator() {
		return SkippingIterators.wrap(new UnmodifiableIterator<EqualityTuple>() {
			private Iterator<LongLongCursor> mIt = mMap.iterator();

			@Override
			public boolean hasNext() {
				return mIt.hasNext();
			}

			@Override
			public EqualityTuple next() {
				final LongLongCursor aCursor = mIt.next();
				// The value is resolved to its root; because roots are the largest IDs, the key
				// stays first after create orders the pair.
				return EqualityTuples.create(aCursor.key, getCanonical(aCursor.value));
			}
		}, comparator());
	}

	@Override
	public Comparator<EqualityTuple> comparator() {
		return EqualityTupleComparator.ID_ONLY;
	}

	public EqualityTuple[] toArray() {
		final EqualityTuple[] tuples = new EqualityTuple[mMap.size()];
		int i = 0;

		for (LongLongCursor cursor : mMap) {
			// Pairs each key with its stored parent as held in the map, without resolving it to
			// the root.
			tuples[i++] = EqualityTuples.create(cursor.key, cursor.value);
		}

		return tuples;
	}

	@Override
	public long size() {
		return mMap.size();
	}

	public void clear() {
		mMap.clear();
	}
}
