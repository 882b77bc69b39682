/*
 * Fills in per-object counts for each subject-centric characteristic set, using several worker
 * tasks and one consumer thread. compute gets the sets and groups them into portions sized by an
 * estimated object load. It puts the portions into a queue that the workers drain with poll. Each
 * worker merges the subject lists of its portion's sets against one scan of a subject-ordered
 * index, either a binary SOC index or a ternary SPOC index adapted to the binary view, and builds
 * an object-to-count map per set. The finished (set, map) pairs go through a bounded queue to
 * ObjectCountPersisterTask, which attaches the maps and stops at a pair whose set is null.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.carrotsearch.hppc.cursors.LongIntCursor;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubjectCentricCharacteristicSetsComputation {

	protected final static Logger LOGGER = LoggerFactory.getLogger(SubjectCentricCharacteristicSetsComputation.class);

	/**
	 * Limit compared against the running set counter of the current portion in splitIntoPortions.
	 */
	private final static int MAX_CHAR_SET_PORTION = 100;

	/**
	 * Limit on the estimated number of objects accumulated in one portion; see splitIntoPortions.
	 */
	private final static int MAX_NUMBER_OF_OBJECTS = 50000;

	/**
	 * Number of worker tasks submitted; the result queue is sized at twice this, 10 entries.
	 */
	private final static int THREAD_NUMBER =5;

	
	public void compute(IndexReader theConnection,
			AbstractCharacteristicSets theCharSets,
			ProgressMonitor theMonitor) {

		// The binary SOC index is used when the reader offers one; otherwise workers scan the
		// ternary SPOC index.
		boolean aUseBinaryBuilder = IndexOrders.selectOrder(theConnection,
				IndexOrder.SOC) != null;
		// Estimated cardinalities of the S and SO orders give splitIntoPortions its
		// objects-per-subject estimate.
		long aSizeS = (long) EstimateCardinality.getCardinality(theConnection,
				IndexOrder.S).value();
		long aSizeSO = (long) EstimateCardinality.getCardinality(theConnection,
				IndexOrder.SO).value();
		Collection<AbstractCharacteristicSet> aCharSets = new SubjectCentricEmptyCharacteristicSetComputation()
					.compute(theConnection, theCharSets, theMonitor);

		BlockingQueue<List<AbstractCharacteristicSet>> aCSetPortions = splitIntoPortions(
				aCharSets, aSizeS, aSizeSO);

		// Bounded, so workers block on put once 10 results wait for the single persister thread,
		// which limits how many maps are held at once.
		BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> aObjCountQueue = new LinkedBlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>>(
				THREAD_NUMBER * 2);
		ObjectCountPersisterTask aObjCountTask = new ObjectCountPersisterTask(
				theCharSets, aObjCountQueue, theMonitor);
		// Started before the workers so that results are consumed as soon as they arrive.
		Thread aObjCountThread = new Thread(aObjCountTask, "Drasator.Stats.ObjCountPersister");
		aObjCountThread.start();

		Timer t = new Timer("char_set_obj.compute");
		t.start();
		try {
			ExecutionGroup aGroup = ExecutionGroup
					.concurrent(DrasatorExecutor.get());

			// All workers share the one portion queue, and poll removes what it returns, so each
			// portion is handled by only one of them.
			for (int i = 0; i < THREAD_NUMBER; i++) {
				ComputeObjectCounts aTask = aUseBinaryBuilder ? new ComputeObjectCountsWithBinaryIndex(
						theConnection, theCharSets, aCSetPortions, theMonitor,
						aObjCountQueue)
					: new ComputeObjectCountsWithTernaryIndex(theConnection,
							theCharSets, aCSetPortions, theMonitor, aObjCountQueue);
				aGroup.add(aTask);
			}
			aGroup.executeAndWait();
		} catch (InterruptedException | ExecutionException e) {
			// On failure the end marker is still queued so that the persister thread can finish;
			// the finally block queues another one.
			endOfStream(aObjCountQueue);
			t.stop();
			throw new RuntimeException("Parallel statistics computations failed", e);
		} finally {
			// Queued only after the workers have returned, because the persister stops at the
			// first null-set pair; the join below then waits until all earlier pairs are
			// persisted.
			endOfStream(aObjCountQueue);
		}
		waitTillTheObjectCountThreadStops(aObjCountThread);

		t.stop();
		LOGGER.debug("{} finished in {}", t.getName(), t.format());

	}

	/**
	 * The marker is a pair with a null set and a null map. An uninterruptible put is used because
	 * the queue is bounded and may be full.
	 */
	private void endOfStream(
			BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> theObjCountQueue) {
		Uninterruptibles.putUninterruptibly(theObjCountQueue, Pair.create((AbstractCharacteristicSet) null, (LongIntHashMap) null));
	}

	private void waitTillTheObjectCountThreadStops(Thread theObjCountThread) {
		Uninterruptibles.joinUninterruptibly(theObjCountThread);
	}

	private BlockingQueue<List<AbstractCharacteristicSet>> splitIntoPortions(
			Collection<AbstractCharacteristicSet> theCharSets, long theSIndexSize,
			long theSOIndexSize) {

		// Objects per subject by integer division: for example, 2,000,000 SO entries over 100,000
		// subjects gives 20. It is 0 when S is empty.
		long aObjNumPerSubj = theSIndexSize == 0 ? 0 : theSOIndexSize / theSIndexSize;
		List<List<AbstractCharacteristicSet>> aPortions = Lists.newArrayList();
		long aObjCountAcc = 0;
		long aCurrPortionSize = 0;

		aPortions.add(Lists.<AbstractCharacteristicSet> newArrayList());

		for (AbstractCharacteristicSet aCSet : theCharSets) {
			List<AbstractCharacteristicSet> aNextPortion = null;
			long aSetObjCount = aCSet.getDistinct() * aObjNumPerSubj;
			// A set joins the current portion while the object total stays within 50000 and the
			// set counter within 100, or when nothing has been accumulated yet. At 20 per subject,
			// a 1000-subject set adds 20000. A following 2000-subject set would reach 60000, so it
			// opens a new portion seeded with 40000. With an estimate of 0, every set adds 0 and
			// all sets land in the first portion.
			if ((aObjCountAcc + aSetObjCount <= MAX_NUMBER_OF_OBJECTS && aCurrPortionSize <= MAX_CHAR_SET_PORTION)
					|| aObjCountAcc <= 0) {
				aNextPortion = aPortions.get(aPortions.size() - 1);
				aObjCountAcc += aSetObjCount;
				aCurrPortionSize += 1;
			} else {
				aNextPortion = Lists.newArrayList();
				aPortions.add(aNextPortion);
				aObjCountAcc = aSetObjCount;
				aCurrPortionSize = 0;
			}
			aNextPortion.add(aCSet);
		}

		// Pre-filled with every portion and never refilled, so a null from poll tells a worker
		// that no work is left.
		return new ArrayBlockingQueue<List<AbstractCharacteristicSet>>(
				aPortions.size(), false, aPortions);
	}

	private static class ComputeObjectCountsWithBinaryIndex extends
			ComputeObjectCounts {

		public ComputeObjectCountsWithBinaryIndex(IndexReader theConnection,
				AbstractCharacteristicSets theAllSets,
				BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
				ProgressMonitor theBuildMonitor,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> theObjCountQueue) {
			super(theConnection,
					IndexOrders.selectOrder(theConnection, IndexOrder.SOC),
					theAllSets, thePortions, theBuildMonitor, theObjCountQueue);
		}

		@Override
		protected void initIterator() {
			// A new iterator over the SOC binary index, starting from its beginning.
			this.mSOIter = this.mReader.getBinaryIndex(this.mOrder).iterator();
		}
	}

	private static class ComputeObjectCountsWithTernaryIndex extends
			ComputeObjectCounts {

		public ComputeObjectCountsWithTernaryIndex(IndexReader theConnection,
				AbstractCharacteristicSets theAllSets,
				BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
				ProgressMonitor theBuildMonitor,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> theObjCountQueue) {
			super(theConnection,
					IndexOrders.selectOrder(theConnection, IndexOrder.SPOC),
					theAllSets, thePortions, theBuildMonitor, theObjCountQueue);
		}

		@Override
		protected void initIterator() {
            // Adapts the ternary iterator to the BinaryCount view that call() expects: each quad
            // becomes one entry with count 1, and skipTo positions by subject alone.
            this.mSOIter =  new SkippingIterator<BinaryCount>() {
                final SkippingIterator<Quad> mBase = ComputeObjectCountsWithTernaryIndex.this.mReader.getTernaryIndex(ComputeObjectCountsWithTernaryIndex.this.mOrder).iterator();
                final MutableQuad mQuad = Quads.mutable(0L, 0L, 0L);

                final Function<Quad, BinaryCount> SPO_TO_SO = new Function<Quad, BinaryCount>() {
                    // One mutable instance is reused for every result, so each value returned is
                    // overwritten by the next call to next or skipTo; call() reads an entry fully
                    // before advancing.
                    MutableBinaryCount mCount = BinaryCounts.mutable(0, 0, 1L, 0);

                    @Override
                    public BinaryCount apply(final Quad theQuad) {
                        // switch the order of subject and object
                        mCount.setX(theQuad.getZ());
                        mCount.setY(theQuad.getX());
                        mCount.setContext(theQuad.getContext());

                        return mCount;
                    }
                };

                @Override
                public Comparator<BinaryCount> comparator() {
                    // call() uses neither the comparator nor estimatedSize, so no ordering and an
                    // unknown size (-1) are reported.
                    return null;
                }

                @Override
                public boolean hasNext() {
                    return mBase.hasNext();
                }

                @Override
                public BinaryCount next() {
                    return SPO_TO_SO.apply(mBase.next());
                }

                @Override
                public void close() {
                    mBase.close();
                }

                @Override
                public long estimatedSize() {
                    return -1;
                }

                @Override
                public BinaryCount skipTo(final BinaryCount theElement) {
                    // Only the subject is copied into the search quad; its other fields are never
                    // set and stay 0.
                    mQuad.setX(mSOTrans.getX(theElement));

                    final Quad aQuad = mBase.skipTo(mQuad);

                    return aQuad == null ? null : SPO_TO_SO.apply(aQuad);
                }

                @Override
                public void reset() {
                    mBase.reset();
                }
            };
		}

		private static Function<Quad, BinaryCount> SPO_TO_SO = new Function<Quad, BinaryCount>() {
			MutableBinaryCount mCount = BinaryCounts.mutable(0, 0, 1L, 0);

			@Override
			public BinaryCount apply(final Quad theQuad) {
				// switch the order of subject and object
				mCount.setX(theQuad.getZ());
				mCount.setY(theQuad.getX());
				mCount.setContext(theQuad.getContext());

				return mCount;
			}
		};
	}

	/**
	 * Worker that takes portions from the shared queue until none remain and produces one
	 * object-count map per set of each portion.
	 */
	private static abstract class ComputeObjectCounts implements Callable<Object> {

		/**
		 * Cap on the distinct objects tracked for one set: once passed, that set's scan stops and
		 * its counts are extrapolated. It also caps the map's initial capacity.
		 */
		private final static int MAX_SIZE_OF_OBJECT_COUNT_MAP = 1000000;

		protected final IndexReader mReader;

		private final AbstractCharacteristicSets mAllSets;

		private final BlockingQueue<List<AbstractCharacteristicSet>> mPortions;

		private final ProgressMonitor mMonitor;

		private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> mObjCountQueue;

		protected final IndexOrder mOrder;

		protected final BinaryTransformer mSOTrans;

		/**
		 * Replaced by initIterator at the start of each portion and closed at its end; each worker
		 * has its own.
		 */
		protected SkippingIterator<BinaryCount> mSOIter;

		public ComputeObjectCounts(
				IndexReader theConnection,
				IndexOrder theOrder,
				AbstractCharacteristicSets theAllSets,
				BlockingQueue<List<AbstractCharacteristicSet>> thePortions,
				ProgressMonitor theBuildMonitor,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> theObjCountQueue) {
			mReader = theConnection;
			// The order is resolved through selectOrder again, after the subclass constructors
			// have already resolved it.
			mOrder = IndexOrders.selectOrder(mReader, theOrder);
			// Reads the subject (getX) and object (getY) from index entries and builds skip
			// targets.
			mSOTrans = BinaryTransformers.getTransformer(IndexOrder.SO);
			mAllSets = theAllSets;
			mPortions = thePortions;
			mMonitor = theBuildMonitor;
			mObjCountQueue = theObjCountQueue;
		}

		protected abstract void initIterator();

		@Override
		public Object call() throws Exception {

			BinaryCount aSOQuad;
			List<AbstractCharacteristicSet> aPortion = null;

			for (;;) {

				// Non-blocking: the portion queue is filled in advance, so an empty queue ends
				// this worker.
				aPortion = mPortions.poll();

				if (aPortion == null) {
					break;
				}

				// Each portion restarts the index scan from the beginning, because each set's
				// subject iterator starts over.
				initIterator();

				aSOQuad = mSOIter.hasNext() ? mSOIter.next() : null;

				LongIterator[] aSubjIters = new LongIterator[aPortion.size()];
				long[] aSubjects = new long[aPortion.size()];
				LongIntHashMap[] aObjCountMaps = new LongIntHashMap[aPortion
						.size()];
				long[] aProgress = new long[aPortion.size()];

				int[] aNumOfSubjectsProcessed = new int[aPortion.size()];

				for (int i = 0; i < aPortion.size(); i++) {
					AbstractCharacteristicSet aSet = aPortion.get(i);
					aSubjIters[i] = mAllSets.subjectIterator(aSet);
					// Loads each set's first subject; the loop below then always takes the set
					// whose current subject is smallest.
					aSubjects[i] = aSubjIters[i].next();
					aObjCountMaps[i] = new LongIntHashMap((int) Math.min(
							aSet.getDistinct(),
							MAX_SIZE_OF_OBJECT_COUNT_MAP));
					aProgress[i] = aSet.getDistinct();
				}

				int aCSIndex = -1;

				// Returns -1 once every slot holds Long.MAX_VALUE, which marks an exhausted set.
				while ((aCSIndex = getTheSmallestSubject(aSubjects)) >= 0) {
					long aSubj = aSubjects[aCSIndex];

					LongIntHashMap aObjCountMap = aObjCountMaps[aCSIndex];

					// Once the index is used up, no later subject can have entries, so the portion
					// ends.
					if (aSOQuad == null)
						break;

					// When the index is behind the current subject, it jumps ahead with skipTo to
					// an entry for that subject with object and count 0, instead of reading
					// entries one by one.
					if (mSOTrans.getX(aSOQuad) < aSubj) {
						BinaryCount aSkipTarget = mSOTrans
								.create(aSubj, 0L, 0L);
						aSOQuad = mSOIter.skipTo(aSkipTarget);

						if (aSOQuad == null)
							break;
					}

					aNumOfSubjectsProcessed[aCSIndex]++;

					// If the index has moved past aSubj, this subject has no entries and nothing
					// is counted for it.
					if (mSOTrans.getX(aSOQuad) <= aSubj) {
						while (aSOQuad != null
								&& mSOTrans.getX(aSOQuad) == aSubj) {

							long aObj = mSOTrans.getY(aSOQuad);
							// Counts are summed per object across all subjects of the set; with
							// the ternary index each entry adds 1.
							int aObjCount = (int) aSOQuad.getCount();
							int aCount = 0;
							if (aObjCountMap.containsKey(aObj)) {
								int aIndexFound = aObjCountMap.indexOf(aObj);
								aCount = aObjCountMap.indexGet(aIndexFound)
										+ aObjCount;
								aObjCountMap.indexReplace(aIndexFound, aCount);
							} else {
								aObjCountMap.put(aObj, aObjCount);
							}

							aSOQuad = mSOIter.hasNext() ? mSOIter.next()
									: null;

							// On overflow the subject iterator is dropped so that
							// updateTheSmallestSubject marks the set as exhausted. The partial
							// counts are then scaled by distinct subjects over subjects read.
							if (aObjCountMap.size() > MAX_SIZE_OF_OBJECT_COUNT_MAP) {
								aSubjIters[aCSIndex] = null;
								// The divisor counts the subjects read for this set, the current
								// one included, so it is never zero here. For example, 10000
								// distinct with 2500 subjects read gives 4.
								double aCoefficient = 1.0
										* aPortion.get(aCSIndex)
												.getDistinct()
										/ aNumOfSubjectsProcessed[aCSIndex];
								if (aCoefficient > 1.0) {
									extrapolateCounts(aObjCountMap,
											aCoefficient);
								}
								break;
							}
						}
					}

					// Advances only the set just handled; the other slots keep their current
					// subject.
					updateTheSmallestSubject(aSubjects, aSubjIters, aCSIndex,
							aProgress, mMonitor);

				}

				mSOIter.close();

				for (int i = 0; i < aPortion.size(); i++) {
					// put blocks while the result queue is full, so a slow persister throttles
					// this worker.
					mObjCountQueue.put(Pair.create(aPortion.get(i), aObjCountMaps[i]));
				}
			}
			return null;
		}

		/**
		 * Multiplies each count other than 1 by the coefficient and truncates to int: with a
		 * coefficient of 4, a count of 3 becomes 12, while a count of 1 stays 1.
		 */
		void extrapolateCounts(LongIntHashMap theObjCountMap,
				double theCoefficient) {
			for (LongIntCursor aLongIntCursor : theObjCountMap) {
				int aIndex = theObjCountMap.indexOf(aLongIntCursor.key);
				if (aIndex >= 0 && theObjCountMap.indexGet(aIndex) != 1) {
					theObjCountMap.indexReplace(aIndex,
							(int) (theObjCountMap.indexGet(aIndex) * theCoefficient));
				}
			}
		}

		/**
		 * Linear scan over all slots; on a tie the lowest index wins, because the comparison is
		 * strict.
		 */
		private int getTheSmallestSubject(long[] theSubjects) {
			int aIndex = -1;
			long aSubj = Long.MAX_VALUE;

			for (int i = 0; i < theSubjects.length; i++) {
				if (theSubjects[i] < aSubj) {
					aIndex = i;
					aSubj = theSubjects[i];
				}
			}

			return aIndex;
		}

		/**
		 * An exhausted or dropped set gets Long.MAX_VALUE and reports its distinct-subject count
		 * to the monitor.
		 */
		private void updateTheSmallestSubject(long[] theSubjects,
				LongIterator[] theSubjIters, int thePrevIndex,
				long[] theProgress, ProgressMonitor aMonitor) {
			if (theSubjIters[thePrevIndex] != null && theSubjIters[thePrevIndex].hasNext()) {
				theSubjects[thePrevIndex] = theSubjIters[thePrevIndex].next();
			} else {
				theSubjects[thePrevIndex] = Long.MAX_VALUE;
				aMonitor.increment(theProgress[thePrevIndex]);
			}
		}
	}

	/**
	 * Single consumer that stores the worker results on their sets, one pair at a time, until the
	 * end marker arrives.
	 */
	private static class ObjectCountPersisterTask implements Runnable {

		private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> mQueue;

		private final AbstractCharacteristicSets mCharSets;

		private final ProgressMonitor mMonitor;

		ObjectCountPersisterTask(
				AbstractCharacteristicSets theCharSets,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> theObjCountQueue,
				ProgressMonitor theMonitor) {
			mQueue = theObjCountQueue;
			mCharSets = theCharSets;
			mMonitor = theMonitor;
		}

		@Override
		public void run() {
			try {
				Pair<AbstractCharacteristicSet, LongIntHashMap> aNextPair;
				Timer t = new Timer("char_set_obj.persist");

				for (;;) {
					// Blocks until a worker result or the end marker is available.
					aNextPair = mQueue.take();
					if (aNextPair.first == null)
						break;
					t.start();

					// Attaches the map to the set and registers the set. The monitor is then
					// incremented by the distinct count, besides any increment a worker already
					// made for that set.
					aNextPair.first.setObjectCounts(aNextPair.second);

					mCharSets.add(aNextPair.first);

					mMonitor.increment(aNextPair.first.getDistinct());
					t.stop();
				}
				LOGGER.debug("{} finished in {}", t.getName(), t.format());
			} catch (InterruptedException e) {
				// Interruption ends the loop, and the remaining pairs are not persisted.
				System.out.println("interrupted");
			}
		}
	}
}
