/*
 * Builds characteristic sets in one pass over the SPO index. Consecutive quads with the same
 * subject are grouped and their properties counted, and the property keys are looked up as a
 * Signature, so subjects with identical property sets share one characteristic set. The main
 * thread scans and hands each subject's objects, paired with their quad positions, to an
 * associator thread through a bounded queue; that thread registers every object with its set. A
 * (null, null) pair ends the associator, which is joined before the sets are returned.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 	This class provides implementation for building empty characteristic sets.
 * </p>
 * 
 *
 */
public class ObjectCentricEmptyCharacteristicSetComputation extends AbstractEmptyCharacteristicSetComputation {
	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectCentricEmptyCharacteristicSetComputation.class);
	
	
	/**
	 * <p>
	 * 	Computes all characteristic sets by scanning the SPO index.
	 * </p>
	 */
	@Override
	protected Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader theConn, AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor) {
		Map<Signature,AbstractCharacteristicSet> aCharSetMap = Maps.newHashMap();
		
		TernaryIndex aSPO = theConn.getTernaryIndex(IndexOrder.SPO);
		
		// Bounded to 500 subject batches so the scan cannot run more than that many subjects ahead
		// of the associator; put blocks while it is full.
		BlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>> aObjAssocQueue = new ArrayBlockingQueue<>(500);
		
		AssociateObjectsWithCharSetTask aObjAssocTask = new AssociateObjectsWithCharSetTask(theCharSets, aObjAssocQueue, theMonitor);
		
		Thread aObjAssocThread = new Thread(aObjAssocTask,"Drasator.Stats.AssocObj");
		
		aObjAssocThread.start();
		
		try {
			// Scan state for the current subject, where -1 means no quad seen yet. The scan relies
			// on SPO order, quads sorted by subject and then property, so each subject and each of
			// its properties form one contiguous run.
			long aCurrSubj = -1;
			long aCurrProp = -1;
			int aCurrPropCount = 0;
			AbstractCharacteristicSet aCharSet = null;
			LongIntOpenHashMap aPropCounters = new LongIntOpenHashMap();
			List<Pair<Long,Long>> aCurrObjects = Lists.newArrayList();
			// Global 1-based position of each quad in the scan; it is never reset between
			// subjects.
			long aQuadIndex = 0;
			
			for (Quad aSPOQuad : aSPO) {
				long aSubj = aSPOQuad.getX();
				long aProp = aSPOQuad.getY();
				
				// The monitor advances once per scanned quad here and once per associated object
				// in the associator thread.
				theMonitor.increment(1);
				
				if (aCurrSubj < 0) {
					aCurrSubj = aSubj;
					aCurrProp = aProp;
				}
				
				// A larger subject ends the previous subject's group, whose last property count is
				// flushed before the signature is built. Example: quads (1,p10,a), (1,p10,b),
				// (1,p11,c) then subject 2 give counters {p10:2, p11:1} and objects [(a,1), (b,2),
				// (c,3)].
				if (aSubj > aCurrSubj) {
					// done collecting a signature
					aPropCounters.put(aCurrProp, aCurrPropCount);
					aCurrPropCount=0;
					aCurrProp = aProp;
					
					// which signature is it?
					aCharSet = aCharSetMap.get(new Signature(aPropCounters.keys().toArray()));
					
					// An unseen signature creates a set with subject count 1; a known one gets its
					// subject count incremented and this subject's property counts added.
					if (aCharSet == null) {
						aCharSet = theCharSets.createNewCharacteristicSet(1L, aPropCounters);
						aCharSetMap.put(aCharSet.getSignature(), aCharSet);
					}
					else {
						aCharSet.incrementSubjectCount();
						aCharSet.addPropertyCounts(aPropCounters);
					}
					
					// associate objects with the char set
					try {
						// The list is handed over to the associator thread, which is why a fresh
						// list is created below rather than this one cleared.
						aObjAssocQueue.put(Pair.create(aCharSet, aCurrObjects));					
					}
					catch (InterruptedException e) {
						// do nothing here
					}
					
					// Resets for the new subject; the count was already zeroed and aCurrProp set
					// above, so the property check below sees no change for this quad.
					aPropCounters = new LongIntOpenHashMap();
					aCurrSubj = aSubj;
					aCurrProp = aSPOQuad.getY();
					aCurrObjects = Lists.newArrayList();
				}
					
				// A property change within the same subject closes the previous property's run.
				if (aSPOQuad.getY() != aCurrProp) {
					// we collected all the property counts;
					aPropCounters.put(aCurrProp, aCurrPropCount);
					aCurrPropCount = 0;
					aCurrProp = aSPOQuad.getY();
				}
				
				aCurrPropCount++;
				aQuadIndex++;
				
				aCurrObjects.add(Pair.create(aSPOQuad.getZ(), aQuadIndex));
			}
			
			// Empty index: no subject was seen, so nothing is flushed; the finally block still
			// stops and joins the associator before the return completes.
			if (aCurrSubj < 0) {
				return aCharSetMap.values();
			}
			// The last subject's group is never flushed inside the loop because no larger subject
			// follows it, so it is flushed here the same way.
			aPropCounters.put(aCurrProp, aCurrPropCount);
			
			// which signature is it?
			aCharSet = aCharSetMap.get(new Signature(aPropCounters.keys().toArray()));
			
			if (aCharSet == null) {
				aCharSet = theCharSets.createNewCharacteristicSet(1L, aPropCounters);
				aCharSetMap.put(aCharSet.getSignature(), aCharSet);
			}
			else {
				aCharSet.incrementSubjectCount();
				aCharSet.addPropertyCounts(aPropCounters);
			}
			
			// associate objects with the char set
			try {
				aObjAssocQueue.put(Pair.create(aCharSet, aCurrObjects));				
			}
			catch (InterruptedException e) {
				// do nothing here
			}			
		}
		finally {
			// Queuing the marker before joining lets the associator leave its take() loop; without
			// it join would wait forever.
			endOfStream(aObjAssocQueue);
			waitTillTheObjectCountThreadStops(aObjAssocThread);	
		}
		
		return aCharSetMap.values();
	}
	
	
	
	private void endOfStream(BlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>> theObjAssocQueue) {
		try {
			theObjAssocQueue.put(Pair.<AbstractCharacteristicSet,List<Pair<Long,Long>>>create(null, null));
		}
		catch (InterruptedException e) {
			// do nothing
		}
	}
	
	
	private void waitTillTheObjectCountThreadStops(Thread theObjAssocThread) {
		try {
			theObjAssocThread.join();
		}
		catch (InterruptedException e) {
			// do nothing
		}
	}	
	
		
	
	// ----------------------------------- PRIVATE CLASSES ------------------------------------	
	
	/**
	 * <p>
	 * 	Associates objects with characteristic sets.
	 * </p>
	 * 
	 *
	 */
	private static class AssociateObjectsWithCharSetTask implements Runnable {
		private final BlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>> mQueue;
		private final AbstractCharacteristicSets mCharSets;
		private final ProgressMonitor mMonitor;
		
		AssociateObjectsWithCharSetTask(AbstractCharacteristicSets theCharSets, BlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>> theObjCountQueue, ProgressMonitor theMonitor) {
			mQueue = theObjCountQueue;
			mCharSets = theCharSets;
			mMonitor = theMonitor;
		}
		
		@Override
		public void run() {			
			try {
				Timer t = new Timer("char_set.obj_assoc");
				
				while (true) {
					Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>> aNextPair = mQueue.take();
					
					// Marker from endOfStream; every batch queued earlier is processed before it
					// because the queue is first-in first-out.
					if (aNextPair.first == null) {
						LOGGER.debug("{} finished in {}",t.getName(),t.format());
						
						return;
					}
					
					for (Pair<Long,Long> aObj : aNextPair.second) {
						t.start();
						// Each object is registered together with its quad position; only this
						// call is timed, so the logged time excludes queue waits.
						mCharSets.addObjectToCharacteristicSet(aNextPair.first, aObj.first,aObj.second);
						t.stop();
						mMonitor.increment(1);
					}
				}
			}
			catch (InterruptedException e) {
				System.out.println("interrupted");
			}
		}
		
	}
		
}
