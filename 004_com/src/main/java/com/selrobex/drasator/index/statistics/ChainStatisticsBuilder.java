/*
 * Gathers statistics for two-step chains, where a quad (s, p, o) is followed by a quad whose
 * subject is o, keyed by the left property p: the number of chains, how often each right property
 * follows p, and an approximate multiset of chain end objects, all handed out through
 * PropertyFinishedListener. The full path merge-joins an OSP iterator against an SPO iterator in
 * MergeJoinBasedComputation, keeping statistics for every property and reporting them only once
 * the join ends. The filtered path walks per-(property, object) counts from a PO index, looks up
 * each object as a subject in SPO, and reports each property as soon as its run ends, skipping
 * properties missing from the caller's sorted list. Both computations are state machines driven by
 * compute(), which checks the cancel supplier before every step.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongScatterMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.LongObjectScatterMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;

import java.util.function.BooleanSupplier;

/**
 * Builder to gather data needed to create {@link ChainStatistics}.
 */
public class ChainStatisticsBuilder {

	/**
	 * Index the iterators read from; its available orders decide how the iterators are narrowed.
	 */
	private final IndexReader mReader;

	/**
	 * Receives the finished statistics for each left property.
	 */
	private final PropertyFinishedListener mListener;

	/**
	 * Defaults to a silent monitor, so progress calls are harmless until monitor() sets a real
	 * one.
	 */
	private ProgressMonitor mMonitor = ProgressMonitor.silent();

	ChainStatisticsBuilder(IndexReader theReader, PropertyFinishedListener theListener) {
		mReader = theReader;
		mListener = theListener;
	}

	/**
	 * Initializes a full computation of chain statistics
	 */
	public ChainStatisticsBuilder basic() {
		// Returns the builder unchanged, so compute() on it runs the full merge-join computation.
		return this;
	}

	/**
	 * Reports progress to monitor while computing chain statistics
	 */
	public ChainStatisticsBuilder monitor(ProgressMonitor theMonitor) {
		mMonitor = theMonitor;
		return this;
	}

	/**
	 * Initializes a computation of chain statistics restricted to the properties supplied via properties() on the returned builder.
	 */
	FilteredChainStatisticsBuilder filteredByLeftProperty() {
		// The new builder shares this reader and listener but starts with its own silent monitor,
		// so monitor() must be called on the returned builder.
		return new FilteredChainStatisticsBuilder(mReader, mListener);
	}

	/**
	 * Compute the chain statistics
	 */
	public void compute(BooleanSupplier theCancel) {
		// OSP is the left side (quads grouped by object) and SPO the right side (quads grouped by
		// subject), so the join key is left object equals right subject.
		IteratorBuilder<Quad> osp = IndexOrders.selectIterator(mReader, IndexOrder.OSPC, ID.ALL_GRAPHS, BackendCache.Disabled);
		IteratorBuilder<Quad> spo = IndexOrders.selectIterator(mReader, IndexOrder.SPOC, ID.ALL_GRAPHS, BackendCache.Disabled);
		// When the reader has no PSOC order, both iterators are narrowed with context(-1) rather
		// than left on all graphs.
		if (!mReader.getOrders().contains(IndexOrder.PSOC)) {
			osp = osp.context(-1);
			spo = spo.context(-1);
		}
		// Both iterators are closed when the computation returns, also when it stops early on
		// cancel.
		try (SkippingIterator<Quad> ospIter = osp.iterator(); SkippingIterator<Quad> spoIter = spo.iterator()) {
			new MergeJoinBasedComputation(mListener, mMonitor).compute(ospIter, spoIter, theCancel);
		}
	}

	/**
	 * Estimates the greatest number of progress steps
	 */
	public long getMaxProgress() {
		// Progress is counted per OSP quad consumed, estimated as a fixed fraction of the index
		// size; for example, an estimated size of 1,000,000 gives 350,000.
		return (long) (mReader.estimatedSize() * 0.35);
	}

	/**
	 * Inner subclass that swaps the merge join for the PO lookup computation once a property list
	 * is supplied.
	 */
	class FilteredChainStatisticsBuilder extends ChainStatisticsBuilder {
		/**
		 * Sorted property ids to compute; null means no filter was set.
		 */
		SkippingLongIterator mProperties;

		/**
		 * Stays -1 until properties() is called, and is only used as the progress maximum when a
		 * filter is set.
		 */
		int mEstimatedNumberOfProperties = -1;

		FilteredChainStatisticsBuilder(IndexReader theReader, PropertyFinishedListener theListener) {
			super(theReader, theListener);
		}

		/**
		 * Computation of chain statistics for a particular property p can
		 * be skipped in case p is not found in the supplied list of properties.
		 * Without a call to this method, compute() runs the full computation.
		 * @param theProperties A sorted SkippingLongIterator.
		 * @param theEstimatedSize Estimate used to monitor progress.
		 */
		public FilteredChainStatisticsBuilder properties(SkippingLongIterator theProperties, int theEstimatedSize) {
			mProperties = theProperties;
			mEstimatedNumberOfProperties = theEstimatedSize;
			return this;
		}

        @Override
        public void compute(BooleanSupplier theCancel) {
            // Without a property list this falls back to the unfiltered merge join.
            if (mProperties == null) {
                super.compute(theCancel);
            } else {
				IteratorBuilder<Quad> spo = IndexOrders.selectIterator(mReader, IndexOrder.SPOC, ID.ALL_GRAPHS, BackendCache.Disabled);

				if (!mReader.getOrders().contains(IndexOrder.PSOC)) {
					spo = spo.context(-1);
				}


				// The left side is a PO iterator with counts, so each entry carries a property, an
				// object and how many quads share that pair; the index used depends on whether
				// PSOC exists, mirroring the context narrowing of the SPO side.
				SkippingIterator<BinaryCount> poIter = mReader.getOrders().contains(IndexOrder.PSOC)
                        ? IteratorBuilder.create(mReader, IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
                                       .contexts(ID.ALL_GRAPHS)
                                       .iterator()
                        : IteratorBuilder.create(mReader, IndexOrder.PO, IteratorBuilder.CountsRequired.Yes, BackendCache.Disabled)
                                       .context(-1)
                                       .iterator();

                try (poIter;
					 SkippingIterator<Quad> spoIter = spo.iterator()) {
                    // The cast reads this builder's own monitor field, set by monitor() on it; a
                    // bare name would resolve to the enclosing builder's field, because private
                    // fields are not inherited. Progress advances by 1 per reported property,
                    // matching getMaxProgress().
                    new FilteredChainComputation(mListener, mProperties, ((ChainStatisticsBuilder) this).mMonitor, 1).compute(poIter,
																														spoIter,
																														theCancel);
                }
            }
        }

        @Override
		public long getMaxProgress() {
			// With a filter, progress is counted in properties instead of quads.
			return mProperties == null ? super.getMaxProgress() : mEstimatedNumberOfProperties;
		}
	}

	/**
	 * Traverses both OSP and SPO to compute chain statistics.
	 */
	private static class MergeJoinBasedComputation {

		/**
		 * INIT reads the first left quad, MOVE aligns both sides on the join node, CROSS joins one
		 * node's left and right quads, DONE reports and ends.
		 */
		enum State {INIT, MOVE, CROSS, DONE}

		/**
		 * Placeholder heads at node 0 until init() and move() read real quads.
		 */
		private Quad mObjectHead = Quads.create(0, 0, 0);
		private Quad mSubjectHead = Quads.create(0, 0, 0);

		private State mState = State.INIT;

		/**
		 * Reads OSP-ordered quads: getX gives the object (the join node) and getZ gives the left
		 * property.
		 */
		private QuadTransformer mLeftTransformer = QuadTransformers.getTransformer(IndexOrder.OSP);

		/**
		 * Only X is ever set, so a skip lands on the first quad of that subject.
		 */
		final MutableQuad mSubjectSkipTarget = Quads.mutable(0, 0, 0);

		/**
		 * Right property to number of right branches in the current batch of one subject.
		 */
		final LongLongMap mRightPropertyCounts = new LongLongScatterMap(32);

		/**
		 * Objects of the current right branches, duplicates kept, one entry per branch.
		 */
		final LongArrayList mRightObjects = new LongArrayList(64);

		/**
		 * Left property to the number of left quads ending at the current node.
		 */
		final LongLongMap mLeftPredicates = new LongLongScatterMap(32);

		/**
		 * Accumulated statistics per left property, reported only when the join reaches DONE.
		 */
		final LongObjectMap<ChainStatistics> mStatistics = new LongObjectScatterMap<>(256);

		final PropertyFinishedListener mListener;

		final ProgressMonitor mMonitor;

		MergeJoinBasedComputation(PropertyFinishedListener theListener, ProgressMonitor theMonitor) {
			mListener = theListener;
			mMonitor = theMonitor;
		}

		void compute(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator, BooleanSupplier theCancel) {
			// On cancel the loop returns without reporting, so accumulated statistics are dropped.
			while (!theCancel.getAsBoolean()) {
				switch (mState) {
					case INIT:
						init(theOSPIterator);
						break;
					case MOVE:
						move(theOSPIterator, theSPOIterator);
						break;
					case CROSS:
						cross(theOSPIterator, theSPOIterator);
						break;
					case DONE:
						report();
						return;
				}
			}
		}

		private void report() {
			for (LongObjectCursor<ChainStatistics> theCursor : mStatistics) {
				// End nodes are finished before the statistics go to the listener.
				theCursor.value.getChainEndNodes().finish();
				mListener.propertyFinished(theCursor.key, theCursor.value);
			}
		}

		private void cross(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator) {
			// using a simple threshold instead of a clever heuristics should do the trick.
			final long THRESHOLD = Character.MAX_VALUE;

			// traverse right branches
			int aCount = 0;
			// The current subject and object are equal here, since CROSS is only entered once
			// move() has aligned them.
			long aCurrentSubject = mSubjectHead.getX();
			long aCurrentObject = mLeftTransformer.getX(mObjectHead);
			boolean aComplete = true;

			// The subject head is already read and matches, so it is added before the loop reads
			// further quads.
			mRightPropertyCounts.addTo(mSubjectHead.getY(), 1);
			mRightObjects.add(mSubjectHead.getZ());

			// MOVE is the default next state; it is overwritten when either side runs out or the
			// batch is cut.
			mState = State.MOVE;

			while (true) {
				// An exhausted SPO ends the whole join after this node is finished, since no later
				// subject can match.
				if (!theSPOIterator.hasNext()) {
					mState = State.DONE;
					break;
				}
				mSubjectHead = theSPOIterator.next();
				if (mSubjectHead.getX() == aCurrentSubject) {
					aCount++;
					// Caps a batch at 65535 right branches: the first quad plus quads 2 to 65535
					// are added, and quad 65536 breaks the loop unadded, staying in mSubjectHead
					// for the next batch.
					if (aCount >= THRESHOLD) {
						aComplete = false;
						break;
					}

					mRightPropertyCounts.addTo(mSubjectHead.getY(), 1);
					mRightObjects.add(mSubjectHead.getZ());
				} else {
					// next subject, bail out
					break;
				}
			}

			// count chain lengths
			do {
				long aLeftProperty = mLeftTransformer.getZ(mObjectHead);
				// Counts how many left quads end at this node per left property; the first
				// occurrence stores 1.
				mLeftPredicates.putOrAdd(aLeftProperty, 1, 1);

				// advance outer iterator because mObjectHead was read.
				// this way we can detect when it moves to the next value
				mMonitor.increment(1);

				// Reading past the node leaves mObjectHead on the first quad of the next object,
				// which the loop condition and the next move() rely on.
				if (theOSPIterator.hasNext()) {
					mObjectHead = theOSPIterator.next();
				} else {
					mState = State.DONE;
					break;
				}
			} while (mLeftTransformer.getX(mObjectHead) == aCurrentObject);

			// Each left property is combined with the whole right batch, so every left quad pairs
			// with every right branch of the node.
			mLeftPredicates.forEach(this::updateCounts);

			// clear current state
			mRightPropertyCounts.clear();
			// Cleared so the next node or batch starts empty.
			mRightObjects.clear();
			mLeftPredicates.clear();

			// reset outer iterator to handle subjects with multiple objects
			if (!aComplete) {
				// reset
				theOSPIterator.reset();
				// The left loop already consumed this node's OSP quads, so the iterator is rewound
				// and moved back to them; CROSS then joins them with the next batch of the same
				// subject, starting with the quad that caused the break.
				mObjectHead = theOSPIterator.skipTo(mLeftTransformer.create(mSubjectHead.getX(), 0, 0));
				mState = State.CROSS;
			}
		}

		private void updateCounts(long thePredicate, long theMultiplicity) {
			// Example: left property p with multiplicity 2 and right branches (q, x1), (q, x2),
			// (r, x3) adds 6 to p's cardinality, 4 to q, 2 to r, and 2 to each of x1, x2, x3.
			ChainStatistics aStatistics = mStatistics.get(thePredicate);
			boolean aPut = false;
			if (aStatistics == null) {
				aStatistics = ChainStatistics.create();
				aPut = true;
			}

			final ApproximateLongMultiset aEndNodes = aStatistics.mChainEndNodes;
			final LongMultiset aPropertyCounts = aStatistics.mRightPropertyCounts;

			aStatistics.mCardinality += theMultiplicity * mRightObjects.size();
			mRightPropertyCounts.forEach((key, value) -> aPropertyCounts.add(key, theMultiplicity * value));
			mRightObjects.forEach(value -> aEndNodes.add(value, theMultiplicity));

			// A new statistics object is stored only after it has been filled.
			if (aPut)
				mStatistics.put(thePredicate, aStatistics);
		}

		private void move(SkippingIterator<Quad> theOSPIterator, SkippingIterator<Quad> theSPOIterator) {
			// skip to get synchronized
			while (true) {
				// Both heads are compared by node id: the left object against the right subject.
				long aObjectHead = mLeftTransformer.getX(mObjectHead);
				long aSubjectHead = mSubjectHead.getX();
				// The smaller side skips forward to the larger id; a null skip result means that
				// side is exhausted, which ends the join. Example: object 5 and subject 3 skip SPO
				// to the first quad with subject 5.
				if (aObjectHead > aSubjectHead) {
					mSubjectSkipTarget.setX(aObjectHead);
					mSubjectHead = theSPOIterator.skipTo(mSubjectSkipTarget);
					if (mSubjectHead != null) {
						continue;
					}
					mState = State.DONE;
				} else if (aObjectHead < aSubjectHead) {
					// The skip target is built in OSP layout, so its object is the current
					// subject.
					mObjectHead = theOSPIterator.skipTo(mLeftTransformer.create(aSubjectHead, 0, 0));
					if (mObjectHead != null) {
						continue;
					}
					mState = State.DONE;
				} else {
					// Equal ids mean the node has both incoming and outgoing quads, so the heads
					// are joined in CROSS.
					mState = State.CROSS;
				}
				break;
			}
		}

		private void init(SkippingIterator<Quad> theOSPIterator) {
			// An empty OSP side ends the join at once, and report() then has nothing to send.
			if (theOSPIterator.hasNext()) {
				mObjectHead = theOSPIterator.next();
				mState = State.MOVE;
			} else {
				mState = State.DONE;
			}
		}
	}


	/**
	 * Traverses the PO iterator and looks up matching subjects for each object in SPO.
	 */
	private static class LookupBasedComputation {
		enum State {
			INIT, MOVE, CROSS, DONE
		}

		State mState = State.INIT;

		BinaryCount mCurrentLeft = null;
		/**
		 * Reads PO count entries: getX gives the property and getY the object, which is looked up
		 * as a subject on the right.
		 */
		final BinaryTransformer mLeftTransformer = BinaryTransformers.getTransformer(IndexOrder.POC);

		final MutableBinaryCount mLeftSkipTarget = BinaryCounts.mutable(0, 0, 0);
		final MutableQuad mRightSkipTarget = Quads.mutable(0, 0, 0);

		Quad mCurrentRight = null;

		/**
		 * Both accumulators are created lazily in cross() and dropped by reset(), so a property
		 * without chains allocates nothing.
		 */
		LongLongMap mPropertyCounts;
		ApproximateLongMultiset mChainEndSketch;

		/**
		 * Sum of left counts over all right quads joined for the current property.
		 */
		int mChainCardinality;

		final PropertyFinishedListener mListener;
		final ProgressMonitor mMonitor;
		/**
		 * Amount added to the monitor on every report() call.
		 */
		final long mProgressStep;

		LookupBasedComputation(PropertyFinishedListener theListener, ProgressMonitor theMonitor, long theProgressStep) {
			mListener = theListener;
			mMonitor = theMonitor;
			mProgressStep = theProgressStep;
			reset();
		}


		State initLeft(SkippingIterator<BinaryCount> thePOIterator) {
			mMonitor.increment(1);

			if (!thePOIterator.hasNext()) {
				return State.DONE;
			}

			mCurrentLeft = thePOIterator.next();

			return State.MOVE;
		}

		State nextLeftProperty(SkippingIterator<BinaryCount> thePOIterator) {
			// Skips past all remaining objects of the current property; for property 7 the target
			// is (8, 0). With no current entry the property is -1 and the target is (0, 0).
			mLeftSkipTarget.setX(getCurrentLeftProperty() + 1);
			mLeftSkipTarget.setY(0);
			mCurrentLeft = thePOIterator.skipTo(mLeftSkipTarget);
			return mCurrentLeft == null ? State.DONE : State.MOVE;
		}

		State nextLeftQuad(SkippingIterator<BinaryCount> thePOIterator) {
			if (!thePOIterator.hasNext()) {
				return State.DONE;
			}

			mCurrentLeft = thePOIterator.next();
			return State.MOVE;
		}

		State skipLeft(SkippingIterator<BinaryCount> thePOIterator) {
			// skip PO iterator to (p1, o1) or (p2 > p1, *)
			mLeftSkipTarget.setX(getCurrentLeftProperty());
			// Object part of the target is the current right subject, so left entries whose
			// objects have no matching subject are skipped.
			mLeftSkipTarget.setY(mCurrentRight.getX());
			mCurrentLeft = thePOIterator.skipTo(mLeftSkipTarget);
			return mCurrentLeft == null ? State.DONE : State.MOVE;
		}

		State move(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator) {
			if (mCurrentRight == null) {
				// Looks up the first right quad whose subject is at least the left object.
				mRightSkipTarget.setX(mLeftTransformer.getY(mCurrentLeft));
				mCurrentRight = theSPOIterator.skipTo(mRightSkipTarget);
				// No subject at or after this object exists, and later objects of the property are
				// larger, so the property is finished and the right side is rewound for the next
				// one.
				if (mCurrentRight == null) {
					report(getCurrentLeftProperty());
					resetRight(theSPOIterator);
					return nextLeftProperty(thePOIterator);
				} else if (mCurrentRight.getX() == mLeftTransformer.getY(mCurrentLeft)) {
					return State.CROSS;
				}
			} else {
				long aCurrentProperty = mLeftTransformer.getX(mCurrentLeft);
				// skipLeft may move onto a later property, which is detected by comparing with the
				// property saved beforehand.
				mState = skipLeft(thePOIterator);
				if (mState == State.DONE) {
					return State.DONE;
				}
				long aLeftProperty = mLeftTransformer.getX(mCurrentLeft);
				long aLeftObject = mLeftTransformer.getY(mCurrentLeft);
				if (aLeftProperty > aCurrentProperty) {
					// The right subject is read before report(), which resets mCurrentRight to
					// null when it sends statistics.
					long aRightSubject = mCurrentRight.getX();
					report(aCurrentProperty);
					// A new property's objects start over, so the right side is rewound when the
					// new object is not beyond the current subject.
					if (aLeftObject <= aRightSubject) {
						resetRight(theSPOIterator);
					}
				} else {
					// Otherwise the left object is greater than the right subject, and dropping
					// the right head makes the next move() skip the right side forward.
					if (aLeftObject == mCurrentRight.getX()) {
						return State.CROSS;
					} else {
						// right side still out of bounds
						mCurrentRight = null;
					}

				}
			}
			return State.MOVE;
		}

		void resetRight(SkippingIterator<Quad> theIterator) {
			theIterator.reset();
			mCurrentRight = null;
		}


		/**
		 * Gives -1 while no left entry is held.
		 */
		long getCurrentLeftProperty() {
			return mCurrentLeft == null ? -1 : mLeftTransformer.getX(mCurrentLeft);
		}

		void report(long theProperty) {
			mMonitor.increment(mProgressStep);
			// Progress advances on every call, but statistics are sent only if chains were
			// counted; this also keeps a repeated report for the same property from sending twice,
			// since reset() zeroes the cardinality.
			if (mChainCardinality > 0) {
				mListener.propertyFinished(theProperty,
										   new ChainStatistics(mChainCardinality,
															   new HPPCLongMultiset(mPropertyCounts),
															   mChainEndSketch));
				reset();
			}
		}

		void reset() {
			mCurrentRight = null;
			mChainCardinality = 0;
			mChainEndSketch = null;
			mPropertyCounts = null;
		}

		State cross(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator) {
			do {
				long aRightProperty = mCurrentRight.getY();
				// Every quad with this (property, object) pair forms one chain with each right
				// quad, so the left count weights each right quad.
				int aLeftCount = (int) mCurrentLeft.getCount();
				mChainCardinality += aLeftCount;
				if (mPropertyCounts == null) {
					mPropertyCounts = new LongLongScatterMap(32);
				}
				mPropertyCounts.putOrAdd(aRightProperty, aLeftCount, aLeftCount);

				if (mChainEndSketch == null) {
					mChainEndSketch = CountMedianMinSketch.createDefault();
				}
				mChainEndSketch.add(mCurrentRight.getZ(), aLeftCount);

				// An exhausted right side ends the cross with mCurrentRight still on the last
				// matched quad.
				if (!theSPOIterator.hasNext()) {
					return endCross(thePOIterator, theSPOIterator);
				} else {
					mCurrentRight = theSPOIterator.next();
				}
			} while (mLeftTransformer.getY(mCurrentLeft) >= mCurrentRight.getX());
			return endCross(thePOIterator, theSPOIterator);
		}

		State endCross(SkippingIterator<BinaryCount> thePOSIterator, SkippingIterator<Quad> theSPOIterator) {
			// Saved before advancing so the finished property can be reported after the left side
			// moves on.
			long aPreviousLeftProperty = getCurrentLeftProperty();

			if (nextLeftQuad(thePOSIterator) == State.DONE) {
				report(aPreviousLeftProperty);
				return State.DONE;
			}

			long aNextObject = mLeftTransformer.getY(mCurrentLeft);
			// Read before report(), because report() can set mCurrentRight to null.
			long aRightSubject = mCurrentRight.getX();

			if (getCurrentLeftProperty() > aPreviousLeftProperty) {
				report(aPreviousLeftProperty);
			}

			// The next object must be looked up again from the start when it is not beyond the
			// current right subject, as can happen when a new property begins.
			if (aNextObject <= aRightSubject) {
				resetRight(theSPOIterator);
			}
			// Forces move() to look up the right side afresh for the new left entry.
			mCurrentRight = null;

			return State.MOVE;
		}

		void compute(SkippingIterator<BinaryCount> thePOIterator, SkippingIterator<Quad> theSPOIterator, BooleanSupplier theCancel) {
			while (!theCancel.getAsBoolean()) {
				switch (mState) {
					case INIT:
						mState = initLeft(thePOIterator);
						break;
					case MOVE:
						mState = move(thePOIterator, theSPOIterator);
						break;
					case CROSS:
						mState = cross(thePOIterator, theSPOIterator);
						break;
					case DONE:
						// Final report for the property in progress; if it was already sent, the
						// zero cardinality keeps it from being sent again.
						report(getCurrentLeftProperty());
						return;
				}
			}
		}
	}

	private static class FilteredChainComputation extends LookupBasedComputation {

		/**
		 * Sorted ids of the properties to compute; Long.MIN_VALUE from it means no further
		 * property.
		 */
		final SkippingLongIterator mPropertyIterator;

		FilteredChainComputation(PropertyFinishedListener theListener, SkippingLongIterator thePropertyIterator, ProgressMonitor theMonitor, int theProgressStep) {
			super(theListener, theMonitor, theProgressStep);
			mPropertyIterator = thePropertyIterator;
		}


		State skipToNext(SkippingIterator<BinaryCount> thePOIterator) {
			long aNext;
			// With no left entry yet, the filter starts at its first property.
			if (mCurrentLeft == null) {
				if (mPropertyIterator.hasNext()) {
					aNext = mPropertyIterator.next();
				} else {
					return State.DONE;
				}
			} else {
				// Otherwise the filter is advanced relative to the current left property.
				aNext = mPropertyIterator.skipTo(getCurrentLeftProperty());
			}
			// Alternates between both sides until a listed property is also present in the PO
			// index, or either side runs out.
			while (aNext != Long.MIN_VALUE) {
				mCurrentLeft = thePOIterator.skipTo(BinaryCounts.create(aNext, 0, 0));

				if (mCurrentLeft == null) {
					return State.DONE;
				} else if (mLeftTransformer.getX(mCurrentLeft) == aNext) {
					return State.MOVE;
				}

				aNext = mPropertyIterator.skipTo(getCurrentLeftProperty());
			}
			return State.DONE;
		}

		@Override
		State initLeft(SkippingIterator<BinaryCount> thePOIterator) {
			return skipToNext(thePOIterator);
		}

		@Override
		State nextLeftProperty(SkippingIterator<BinaryCount> thePOIterator) {
			return skipToNext(thePOIterator);
		}

		@Override
		State nextLeftQuad(SkippingIterator<BinaryCount> thePOIterator) {
			// Unlike the base class, moving onto a new property goes through the filter so
			// unlisted properties are skipped.
			if (!thePOIterator.hasNext()) {
				return State.DONE;
			}

			long aPreviousProperty = getCurrentLeftProperty();
			mCurrentLeft = thePOIterator.next();
			// Entries of the same property need no filter check.
			if (getCurrentLeftProperty() == aPreviousProperty) {
				return State.MOVE;
			} else {
				return skipToNext(thePOIterator);
			}
		}

		@Override
		State skipLeft(SkippingIterator<BinaryCount> thePOSIterator) {
			// Skips to the current right subject within the current property, as the base class
			// does.
			BinaryCount aSkipTarget = BinaryCounts.create(getCurrentLeftProperty(), mCurrentRight.getX(), 0);
			long aPreviousLeftProperty = mLeftTransformer.getX(mCurrentLeft);
			mCurrentLeft = thePOSIterator.skipTo(aSkipTarget);
			if (mCurrentLeft != null) {
				// Landing on a later property means the old one is done, and the filter picks the
				// next listed property.
				if (getCurrentLeftProperty() > aPreviousLeftProperty) {
					return skipToNext(thePOSIterator);
				} else {
					return State.MOVE;
				}
			}
			return State.DONE;
		}
	}

	/**
	 * Called with a left property id and its finished statistics; the merge join calls it for each
	 * property at the end, the lookup computation as soon as a property with chains is finished.
	 */
	public interface PropertyFinishedListener {
		void propertyFinished(long theProperty, ChainStatistics theStatistics);
	}
}
