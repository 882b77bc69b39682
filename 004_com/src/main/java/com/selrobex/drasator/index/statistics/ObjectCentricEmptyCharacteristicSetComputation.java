/*
 * Computes characteristic sets by walking the SPO index once and grouping its quads by subject, so
 * that each subject's set of properties becomes a signature. Subjects with the same signature
 * share one characteristic set, whose subject count and per-property counts are accumulated. The
 * objects of each subject are handed to a second thread through a bounded queue, and that thread
 * attaches them to the subject's set. A null pair sent at the end stops that thread, and the
 * caller joins it before returning the sets.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectCentricEmptyCharacteristicSetComputation extends AbstractEmptyCharacteristicSetComputation {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectCentricEmptyCharacteristicSetComputation.class);

	@Override
	protected Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader theConn, AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor) {

		Map<Signature, AbstractCharacteristicSet> aCharSetMap = Maps.newHashMap();
		TernaryIndex aSPO = theConn.getTernaryIndex( IndexOrder.SPO );

		// Capacity 500 bounds memory: once full, the scanning thread blocks until the association
		// thread catches up.
		BlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>> aObjAssocQueue = new ArrayBlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>>(500);

		AssociateObjectsWithCharSetTask aObjAssocTask = new AssociateObjectsWithCharSetTask( theCharSets, aObjAssocQueue, theMonitor );
		Thread aObjAssocThread = new Thread( aObjAssocTask, "Drasator.Stats.AssocObj" );
		aObjAssocThread.start();

		try {

			long aCurrSubj = -1;
			long aCurrProp = -1;
			int aCurrPropCount = 0;

			AbstractCharacteristicSet aCharSet = null;
			LongIntHashMap aPropCounters = new LongIntHashMap();
			List<Pair<Long,Long>> aCurrObjects = Lists.newArrayList();

			long aQuadIndex = 0;

			// Counting assumes each subject's quads for one property arrive together, since a
			// property seen again later would have its earlier count overwritten by put. For
			// example, (s1,p1,o1),(s1,p1,o2),(s1,p2,o3),(s2,p1,o4) closes s1 with counts {p1:2,
			// p2:1} and objects [(o1,1),(o2,2),(o3,3)].
			for( Quad aSPOQuad : aSPO.iterator() ) {

				final long aSubj = aSPOQuad.getX();
				final long aProp = aSPOQuad.getY();
				
				theMonitor.increment(1);

				// The first quad seeds the current subject and property, so the subject-change
				// branch below is skipped for it.
				if( aCurrSubj < 0 ) {
					aCurrSubj = aSubj;
					aCurrProp = aProp;
				}

				// A new subject is detected only by a larger id, so subjects must arrive in
				// ascending order.
				if( aSubj > aCurrSubj ) {
					
					aPropCounters.put(aCurrProp,aCurrPropCount);
					aCurrPropCount = 0;
					aCurrProp = aProp;

					// The signature is built from the property ids alone, so subjects with the
					// same properties but different counts share a set.
					aCharSet = aCharSetMap.get( new Signature(aPropCounters.keys().toArray()) );
					if( aCharSet == null ) {
						aCharSet = theCharSets.createNewCharacteristicSet(1,aPropCounters);
						aCharSetMap.put(aCharSet.getSignature(), aCharSet);
					} else {
						aCharSet.incrementSubjectCount();
						aCharSet.addPropertyCounts(aPropCounters);
					}
					
					// Now add this characteristic set to the queue for object processing...
					Uninterruptibles.putUninterruptibly( aObjAssocQueue, Pair.create(aCharSet, aCurrObjects) );
					
					// Fresh containers are required: the old map went to the characteristic set
					// and the old list is now owned by the association thread.
					aPropCounters = new LongIntHashMap();
					aCurrSubj = aSubj;
					aCurrProp = aSPOQuad.getY();
					aCurrObjects = Lists.newArrayList();
				}

				if( aSPOQuad.getY() != aCurrProp ) {
					aPropCounters.put(aCurrProp,aCurrPropCount);
					aCurrPropCount = 0;
					aCurrProp = aSPOQuad.getY();
				}

				++aCurrPropCount;
				// Incremented before use, so the first quad gets index 1.
				++aQuadIndex;

				// The second element is the number of quads processed so far.  That
				// allows us to look up the quad later...
				aCurrObjects.add(Pair.create( aSPOQuad.getZ(), aQuadIndex) );

			}

			// An empty index returns an empty collection, and the finally block still stops and
			// joins the worker.
			if( aCurrSubj < 0 ) { return aCharSetMap.values(); }
			aPropCounters.put(aCurrProp,aCurrPropCount);
			aCharSet = aCharSetMap.get( new Signature(aPropCounters.keys().toArray()) );
			if( aCharSet == null ) {
				aCharSet = theCharSets.createNewCharacteristicSet(1,aPropCounters);
				aCharSetMap.put(aCharSet.getSignature(), aCharSet);
			} else {
				aCharSet.incrementSubjectCount();
				aCharSet.addPropertyCounts(aPropCounters);
			}
			// Now add this characteristic set to the queue for object processing...
			Uninterruptibles.putUninterruptibly( aObjAssocQueue, Pair.create(aCharSet, aCurrObjects) );
		} finally {
			// Running in finally lets the worker exit even if the scan throws. The join makes
			// object association finish before the sets are returned.
			endOfStream(aObjAssocQueue);
			waitTillTheObjectCountThreadStops(aObjAssocThread);
		}
		
		return aCharSetMap.values();
	}

	private void endOfStream(
	                            BlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>> theObjAssocQueue) {
  			Uninterruptibles.putUninterruptibly( theObjAssocQueue, Pair.<AbstractCharacteristicSet,List<Pair<Long,Long>>>create((AbstractCharacteristicSet)null, (List<Pair<Long,Long>>)null) );
	}

	/**
	 * An interrupt during join is swallowed, so the caller can then return before all objects are
	 * associated.
	 */
	private void waitTillTheObjectCountThreadStops(Thread theObjAssocThread) {
		try {
			theObjAssocThread.join();
		} catch (InterruptedException e) { }
	}
	
	/**
	 * Consumes (characteristic set, objects) pairs until a pair with a null set arrives, timing
	 * each object association and reporting progress per object.
	 */
	private static class AssociateObjectsWithCharSetTask implements Runnable {
		
		private final BlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>> mQueue;
		private final AbstractCharacteristicSets mCharSets;
		private final ProgressMonitor mMonitor;
		
		AssociateObjectsWithCharSetTask( AbstractCharacteristicSets theCharSets, BlockingQueue<Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>>> theObjCountQueue, ProgressMonitor theMonitor ) {
			mQueue = theObjCountQueue;
			mCharSets = theCharSets;
			mMonitor = theMonitor;
		}
		
		@Override
		public void run() {
			try {
				Timer t = new Timer("char_set.obj_assoc");
				while( true ) {
					// Blocks until the producer supplies a pair.
					Pair<AbstractCharacteristicSet,List<Pair<Long,Long>>> aNextPair = mQueue.take();
					if( aNextPair.first == null ) {
						LOGGER.debug( "{} finished in {}", t.getName(), t.format() );
						return;
					}
					for( Pair<Long,Long> aObj: aNextPair.second ) {
						t.start();
						mCharSets.addObjectToCharacteristicSet( aNextPair.first, aObj.first, aObj.second );
						t.stop();
						mMonitor.increment(1);
					}
				}
			} catch (InterruptedException e) {
				System.out.println( "interrupted" );
			}
		}
				
	}
}
