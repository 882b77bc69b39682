/*
 * Attaches per-object occurrence counts to each characteristic set in three phases. The sets are
 * first built by ObjectCentricEmptyCharacteristicSetComputation. Five worker tasks then pull sets
 * from a shared list and count how often each object occurs. A single persister thread takes the
 * results from a blocking queue and stores them. The workers and the persister share the queue and
 * a progress monitor; a (null, null) pair queued after the workers finish tells the persister to
 * stop, and compute joins that thread before returning.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.util.concurrent.ParallelTaskExecutor;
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
 * <p>
 * 	This class provides implementation for computing object statistics over
 * 	the characteristic sets.
 * </p>
 *
 */
public class ObjectCentricCharacteristicSetsComputation {
	protected static final Logger LOGGER = LoggerFactory.getLogger(ObjectCentricCharacteristicSetsComputation.class);

	/**
	 * Number of ComputeObjectCounts2 tasks submitted; they all drain the same list, so changing it
	 * alters parallelism but not the counts produced for each set.
	 */
	private static final int THREAD_NUMBER = 5;
	
	/**
	 * <p>
	 * 	Calculates the object statistics over all characteristic sets.
	 * </p>
	 * 
	 */
	public void compute(IndexReader theConnection, AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor) {
		Collection<AbstractCharacteristicSet> aCharSets = new ObjectCentricEmptyCharacteristicSetComputation().compute(theConnection, theCharSets, theMonitor);
		
		// Each set advances this monitor twice, once when a worker finishes counting it and once
		// when the persister stores it, hence twice the set count as maximum; for example 10 sets
		// give a maximum of 20.
		ProgressMonitor aObjPartMonitor = ProgressMonitor.builder("Computing statistics. Phase 2 of 3").maxProgress(aCharSets.size() * 2).build();		
		
		// Capacity equals the number of sets and each set yields exactly one entry, so workers
		// never wait on a full queue; only the end-of-stream marker can block until the persister
		// has taken something.
		BlockingQueue<Pair<AbstractCharacteristicSet,LongIntOpenHashMap>> aObjCountQueue = new ArrayBlockingQueue<>(aCharSets.size());
		
		ObjectCountPersisterTask2 aObjCountTask = new ObjectCountPersisterTask2(theCharSets, aObjCountQueue, aObjPartMonitor);
		
		Thread aObjCountThread = new Thread(aObjCountTask,"Drasator.Stats.ObjCountPersister");
		
		aObjCountThread.start();
		
		try {
			final Timer t = new Timer("char_set_obj.compute");			
			t.start();
			
			ParallelTaskExecutor aPipeline = new ParallelTaskExecutor();
			// Copied into a mutable list because the workers consume it by removing entries from
			// the front.
			List<AbstractCharacteristicSet> aCSList = Lists.newArrayList(aCharSets);
			
			try {
				for (int i=0; i < THREAD_NUMBER; i++) {
					aPipeline.submit(new ComputeObjectCounts2(theCharSets, aCSList, aObjPartMonitor, aObjCountQueue));
				}
				aPipeline.waitUntilComplete();
			}
			catch (InterruptedException e) {
				throw new RuntimeException("Parallel statistics computations failed");
			}
			catch (ExecutionException e) {
				throw new RuntimeException("Parallel statistics computations failed");
			}
			finally {
				aPipeline.shutdown();
			}
			
			t.stop();
			LOGGER.debug("{} finished in {}",t.getName(),t.format());			
		}
		finally {
			// Runs even when the workers fail, so the persister gets its stop marker; the marker
			// has to be queued before the join, otherwise join would wait on a thread blocked in
			// take().
			endOfStream(aObjCountQueue);
			waitTillTheObjectCountThreadStops(aObjCountThread);			
			aObjPartMonitor.stop();
		}
	}

	
	private void endOfStream(BlockingQueue<Pair<AbstractCharacteristicSet,LongIntOpenHashMap>> theObjCountQueue) {
		try {
			// A pair whose first element is null is the stop signal the persister checks for; it
			// is queued only after the workers have finished, so no counted set follows it.
			theObjCountQueue.put(Pair.<AbstractCharacteristicSet,LongIntOpenHashMap>create(null, null));
		}
		catch (InterruptedException e) {
			// do nothing
		}
	}
	
	
	private void waitTillTheObjectCountThreadStops(Thread theObjCountThread) {
		try {
			theObjCountThread.join();
		}
		catch (InterruptedException e) {
			// do nothing
		}
	}
	
	
	
	
	// ---------------------------- PRIVATE CLASSES ---------------------------------
	
	private static class ComputeObjectCounts2 implements Callable<Object> {
		private final AbstractCharacteristicSets mAllSets;
		/**
		 * Shared by all worker tasks; every access is guarded by synchronizing on the list itself.
		 */
		private final List<AbstractCharacteristicSet> mCharSets;
		private final ProgressMonitor mMonitor;
		private final BlockingQueue<Pair<AbstractCharacteristicSet,LongIntOpenHashMap>> mObjCountQueue;
		
		public ComputeObjectCounts2(AbstractCharacteristicSets theAllSets, List<AbstractCharacteristicSet> theCharSets, ProgressMonitor theBuildMonitor, 
				BlockingQueue<Pair<AbstractCharacteristicSet,LongIntOpenHashMap>> theObjCountQueue) {
			mAllSets = theAllSets;
			mCharSets = theCharSets;
			mMonitor = theBuildMonitor;
			mObjCountQueue = theObjCountQueue;
		}
		
		@Override
		public Object call() throws Exception {			
			// Loops until the shared list is empty, handling one set per iteration, so a single
			// task may process many sets.
			while (true) {
				AbstractCharacteristicSet aCSet = null;
				
				// Checking for emptiness and removing under one lock ensures two workers never
				// take the same set or both pass the empty check for a last remaining set.
				synchronized(mCharSets) {
					if (mCharSets.isEmpty()) {
						return null;
					}
					aCSet = mCharSets.remove(0);
				}			
				
				LongIterator aObjIterator = mAllSets.objectIterator(aCSet);				
				LongIntOpenHashMap aObjCounts = new LongIntOpenHashMap();
				
				// Run-length counting: the iterator is expected to yield each set's objects in
				// ascending order so equal objects are adjacent, and -1 means no object has been
				// seen yet. For objects 5, 5, 7 the map ends as {5:2, 7:1}: 7 > 5 flushes (5,2),
				// and the put after the loop flushes (7,1).
				long aCurrObj = -1;
				int aCurrObjCount = 0;
				
				while (aObjIterator.hasNext()) {
					long aObj = aObjIterator.next();
					
					if (aCurrObj < 0) {
						aCurrObj = aObj;
					}
					
					if (aObj > aCurrObj) {
						aObjCounts.put(aCurrObj, aCurrObjCount);
						
						aCurrObjCount = 0;
						aCurrObj = aObj;						
					}
					aCurrObjCount++;
				}
				
				mMonitor.increment(1);
				// Flushes the last run, which the loop never writes because only a larger object
				// triggers a flush.
				aObjCounts.put(aCurrObj, aCurrObjCount);
				
				// put the object count structure on the queue
					
				mObjCountQueue.put(Pair.create(aCSet, aObjCounts));
			}			
		}
		
	}
	
	/**
	 * <p>
	 * 	Set the object count statistics in each current characteristic set.
	 * </p>
	 * 
	 *
	 */
	private static class ObjectCountPersisterTask2 implements Runnable {
		private final BlockingQueue<Pair<AbstractCharacteristicSet,LongIntOpenHashMap>> mQueue;
		private final AbstractCharacteristicSets mCharSets;
		private final ProgressMonitor mMonitor;
		
		ObjectCountPersisterTask2(AbstractCharacteristicSets theCharSets, BlockingQueue<Pair<AbstractCharacteristicSet,LongIntOpenHashMap>> theObjCountQueue, ProgressMonitor theMonitor) {
			mQueue = theObjCountQueue;
			mCharSets = theCharSets;
			mMonitor = theMonitor;
		}
		
		@Override
		public void run() {			
			try {
				Timer t = new Timer("char_set_obj.persist");
				
				while (true) {
					Pair<AbstractCharacteristicSet,LongIntOpenHashMap> aNextPair = mQueue.take();
					
					// Stop marker from endOfStream; the timer only accumulates time spent storing
					// results, so the logged duration excludes waits on the queue.
					if (aNextPair.first == null) {
						LOGGER.debug("{} finished in {}",t.getName(),t.format());
						return;
					}
					
					t.start();
					aNextPair.first.setObjectCounts(aNextPair.second);
					// Counts are attached before the set is added to the shared collection, so the
					// collection receives it with its object counts already set.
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
