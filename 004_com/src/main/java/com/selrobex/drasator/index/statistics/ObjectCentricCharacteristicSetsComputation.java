/*
 * Computes per-object counts for each characteristic set in a producer-consumer pipeline. The sets
 * come from ObjectCentricEmptyCharacteristicSetComputation. THREAD_NUMBER workers drain one shared
 * list, tally how often each object ID occurs through objectIterator, and put (set, counts) pairs
 * on a bounded queue. A single persister thread takes the pairs, stores the counts on each set and
 * adds it to the shared AbstractCharacteristicSets. Once the workers finish or fail, a null pair
 * ends the stream, and compute joins the persister before stopping the monitor.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexReader;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes the characteristic sets and then their object level counts. The object counts are computed in parallel and
 * persisted by a single thread.
 */
public class ObjectCentricCharacteristicSetsComputation {

	protected static final Logger LOGGER = LoggerFactory.getLogger(ObjectCentricCharacteristicSetsComputation.class);
	
	private static final int THREAD_NUMBER = 5;

	public void compute(IndexReader theConnection, AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor) {

		Collection<AbstractCharacteristicSet> aCharSets = new ObjectCentricEmptyCharacteristicSetComputation()
				.compute(theConnection, theCharSets, theMonitor);

		// Each set advances progress twice, once when a worker has counted it and once when the
		// persister has stored it, so 10 sets give a maximum of 20.
		final ProgressMonitor aObjPartMonitor = ProgressMonitor.builder("Computing statistics. Phase 2 of 3")
				.maxProgress(aCharSets.size() * 2)
				.build();

		final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> aObjCountQueue =
						new ArrayBlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>>(aCharSets.size());
		final ObjectCountPersisterTask2 aObjCountTask = new ObjectCountPersisterTask2(theCharSets, aObjCountQueue,
				aObjPartMonitor);

		final Thread aObjCountThread = new Thread(aObjCountTask, "Drasator.Stats.ObjCountPersister");
		aObjCountThread.start();

		try {
			Timer t = new Timer("char_set_obj.compute");
			t.start();

			ExecutionGroup aPipeline = ExecutionGroup.concurrent(DrasatorExecutor.get());
			// A mutable copy that the workers drain; each removal is synchronized on this list, so
			// every set is counted by exactly one worker.
			final List<AbstractCharacteristicSet> aCSList = Lists.newArrayList(aCharSets);

			try {
				for (int i = 0; i < THREAD_NUMBER; i++) {
					aPipeline.add(new ComputeObjectCounts2(theCharSets, aCSList, aObjPartMonitor, aObjCountQueue));
				}
				aPipeline.executeAndWait();
			}
			catch (InterruptedException | ExecutionException e) {
				throw new RuntimeException("Parallel statistics computations failed");
			}
			t.stop();
			LOGGER.debug("{} finished in {}", t.getName(), t.format());
		}
		finally {
			// end-of-stream
			endOfStream(aObjCountQueue);

			// Run in finally so the persister receives the marker and stops even when a worker
			// fails; joining it means all counts are stored before compute returns.
			waitTillTheObjectCountThreadStops(aObjCountThread);

			aObjPartMonitor.stop();
		}
	}

	private void endOfStream(
			BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> theObjCountQueue) {
		boolean aInterrupted = false;
		while (true) {
			try {
				// A pair whose first element is null is the end-of-stream marker the persister
				// checks for.
				theObjCountQueue.put(Pair.create((AbstractCharacteristicSet) null, (LongIntHashMap) null));
				break;
			}
			catch (InterruptedException e) {
				// The put is retried until it succeeds so the marker is never lost, and the
				// interrupt flag is restored afterwards.
				aInterrupted = true;
			}
		}
		if (aInterrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private void waitTillTheObjectCountThreadStops(Thread theObjCountThread) {
		try {
			theObjCountThread.join();
		}
		catch (InterruptedException e) {
		}
	}

	// Utilities
	// -------
	private static class ComputeObjectCounts2 implements Callable<Object> { // COMPUTE: object level

		private final AbstractCharacteristicSets mAllSets;
		private final List<AbstractCharacteristicSet> mCharSets;
		private final ProgressMonitor mMonitor;

		private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> mObjCountQueue;

		public ComputeObjectCounts2(AbstractCharacteristicSets theAllSets, List<AbstractCharacteristicSet> theCharSets,
				ProgressMonitor theBuildMonitor,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> theObjCountQueue) {
			mAllSets = theAllSets;
			mCharSets = theCharSets;
			mMonitor = theBuildMonitor;
			mObjCountQueue = theObjCountQueue;
		}

		@Override
		public Object call() throws Exception {
			// pick a characteristic set
			while (true) {
				AbstractCharacteristicSet aCSet = null;
				synchronized (mCharSets) {
					if (mCharSets.isEmpty()) {
						return null;
					}
					aCSet = mCharSets.remove(0);
				}

				// pick its object IDs, and...
				LongIterator aObjIterator = mAllSets.objectIterator(aCSet);

				// ...make (object, count) pair
				LongIntHashMap aObjCounts = new LongIntHashMap();
				// Counts runs of equal IDs. This relies on the iterator giving each object's
				// occurrences together in ascending order, and on IDs being non-negative, since -1
				// means no object has been seen yet; e.g. 3, 3, 7 yields {3=2, 7=1}.
				long aCurrObj = -1l;
				int aCurrObjCount = 0;
				while (aObjIterator.hasNext()) {
					long aObj = aObjIterator.next();
					if (aCurrObj < 0l) {
						aCurrObj = aObj;
					}
					if (aObj > aCurrObj) {
						aObjCounts.put(aCurrObj, aCurrObjCount);
						aCurrObj = aObj;
						aCurrObjCount = 0;
					}
					aCurrObjCount++;
				}

				// finished
				mMonitor.increment(1);
				// Flushes the final run; an empty iterator stores the entry (-1, 0).
				aObjCounts.put(aCurrObj, aCurrObjCount); // put it for the last object as well.

				// and feed the updater thread
				mObjCountQueue.put(Pair.create(aCSet, aObjCounts));
			}

		}
	}

	/**
	 * Waits for incoming object counts and serially updates the characteristic sets in a single thread until the
	 * end-of-stream marker arrives.
	 */
	private static class ObjectCountPersisterTask2 implements Runnable { // PERSIST

		private final BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> mQueue;

		private final AbstractCharacteristicSets mCharSets;
		private final ProgressMonitor mMonitor;

		ObjectCountPersisterTask2(AbstractCharacteristicSets theCharSets,
				BlockingQueue<Pair<AbstractCharacteristicSet, LongIntHashMap>> theObjCountQueue,
				ProgressMonitor theMonitor) {
			mQueue = theObjCountQueue;
			mCharSets = theCharSets;
			mMonitor = theMonitor;
		}

		@Override
		public void run() {
			try {
				Timer t = new Timer("char_set_obj.persist");
				while (true) {
					Pair<AbstractCharacteristicSet, LongIntHashMap> aNextPair = mQueue.take();
					// The null-first marker ends the loop; pairs are handled one at a time, so
					// setObjectCounts and the add to the shared sets run on this thread only.
					if (aNextPair.first == null) {
						LOGGER.debug("{} finished in {}", t.getName(), t.format());
						return;
					}
					// The timer runs only around each pair's processing, so time spent waiting in
					// take is left out of the logged total.
					t.start();
					aNextPair.first.setObjectCounts(aNextPair.second);
					mCharSets.add(aNextPair.first);
					mMonitor.increment(1);
					t.stop();

				}
			}
			catch (InterruptedException e) {
				System.out.println("interrupted");
			}
		}
	}

}
