package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.trie.Trie;
import com.selrobex.drasator.index.IndexReader;

import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * Computing char. sets that do not contain any information on triples. Subclasses are used to decide
 * whether to compute characteristic for subjects or objects.
 * </p>
 */
public abstract class AbstractEmptyCharacteristicSetComputation {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEmptyCharacteristicSetComputation.class);
	
	/**
	 * The maximum number of sets allowed 
	 */
	static final int MAX_SET_NUMBER = 1000;
	
	/**
	 * The minimum size of a set that can be created from the charsets to be merged
	 */
	private static final int CHAR_SET_MIN_SIZE = 5;
	
	/**
	 * Computes all the characteristic sets for the current db and merges them
	 * if there are more than MAX_SET_NUMBER of them
	 */
	public Collection<AbstractCharacteristicSet> compute(IndexReader theConn, AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor) {
		Timer t = new Timer("char_set_subj.compute");
		t.start();
		Collection<AbstractCharacteristicSet> aCharSets = computeAllCharacteristicSets(theConn, theCharSets, theMonitor);
		t.stop();
		LOGGER.debug("{} finished in {}", t.getName(), t.format());		
		// Merging runs only above MAX_SET_NUMBER; otherwise the computed sets are returned
		// unchanged.
		if (aCharSets.size() > MAX_SET_NUMBER) {
			return merge(aCharSets, MAX_SET_NUMBER);
		}
		return aCharSets;
	}

	/**
	 * Merge the charsets into theMaxCSNumber charsets, which are returned
	 */
	protected Collection<AbstractCharacteristicSet> merge(Collection<AbstractCharacteristicSet> theCharSetsCollection, int theMaxCSNumber) {
		Timer t = new Timer("char_set.merge");
		t.start();
		
		LOGGER.debug("Total number of characteristic sets: " + theCharSetsCollection.size());
		// first find all the sets that will be there up to that number
		CharSetCardinalityComparator aCmp = new CharSetCardinalityComparator();
		// The queue keeps the theMaxCSNumber largest sets seen so far under aCmp; its head is the
		// smallest kept set.
		PriorityQueue<AbstractCharacteristicSet> aQueue = new PriorityQueue<AbstractCharacteristicSet>(theMaxCSNumber, aCmp);
		int i = 0;
		// Exactly size minus theMaxCSNumber sets leave the queue, so this array fits every
		// candidate. It needs size >= theMaxCSNumber, or the array size is negative.
		AbstractCharacteristicSet[] aToBeMerged = new AbstractCharacteristicSet[theCharSetsCollection.size() - theMaxCSNumber];
		int j = 0;
		AbstractCharacteristicSet aCurrentMin = null;
		for (AbstractCharacteristicSet aCSet : theCharSetsCollection) {			
			if (i < theMaxCSNumber) {				
				aQueue.add(aCSet);				
			}
			else {
				AbstractCharacteristicSet aTooSmall = null;
				// aCurrentMin caches the queue head and is refreshed after each replacement.
				aCurrentMin = aCurrentMin == null ? aQueue.peek() : aCurrentMin;
				if (aCmp.compare(aCurrentMin, aCSet) < 0) {
					aTooSmall = aQueue.poll();
					aQueue.add(aCSet);
					aCurrentMin = aQueue.peek();
				}
				else {
					aTooSmall = aCSet;
				}
				// Evicted sets with at most CHAR_SET_MIN_SIZE distinct subjects are dropped
				// instead of merged.
				if (aTooSmall.getDistinct() > CHAR_SET_MIN_SIZE) {
					aToBeMerged[j++] = aTooSmall;
				}
			}
			i++;
		}
		// merge the ones that will not make the cut into the best available location
		Trie<AbstractCharacteristicSet> aTrie = new Trie<AbstractCharacteristicSet>();
		for(AbstractCharacteristicSet aCSet : aQueue) {
			// Only the kept sets are merge targets.
			aTrie.put(aCSet.getSignature().keys, aCSet);
		}
		boolean aContinue = false;
		LOGGER.debug(j + " sets to be merged");
		// repeat the merge process until all sets are merged into the heaviest sets
		do {
			// A round can leave partial remainders, so rounds repeat until one leaves none.
			aContinue = merge(aTrie, aToBeMerged, aCmp);
		}
		while (aContinue);
		if (aQueue.size() != theMaxCSNumber) {
			LOGGER.error("The merge operation on characteristic sets produced " + aQueue.size()
						 + " sets instead of the expected " + theMaxCSNumber);
		}

		t.stop();
		LOGGER.debug("{} finished in {}", t.getName(), t.format());		
		
		// The kept sets absorbed the merged ones in place, so the queue is the result.
		return aQueue;
	}
	
	/**
	 * Entries are packed from the front, and a null ends them. Slot k is cleared before any write,
	 * so aNextPos never passes k and remainders never overwrite unprocessed entries.
	 */
	private boolean merge(Trie<AbstractCharacteristicSet> theTrie, AbstractCharacteristicSet[] theToBeMerged, CharSetCardinalityComparator theCmp) {
		int aNextPos = 0;
		for (int k=0; k < theToBeMerged.length; k++) {
			if (theToBeMerged[k] == null) {
				break;
			}
			AbstractCharacteristicSet aCSet = theToBeMerged[k];
			Collection<AbstractCharacteristicSet> aSuperSets = theTrie.getApproximatelyMatchingValues(aCSet.getSignature().keys);
			// clear the slot, remainders for the next round are written from the front
			theToBeMerged[k] = null;
			if (aSuperSets.isEmpty()) {
				// no overlap found - this set is lost
				LOGGER.error("Characteristic set " + aCSet + " can't be merged into any other sets and is lost");
				continue;
			}
			AbstractCharacteristicSet aTarget = pickTheLargest(aSuperSets, theCmp);				
			List<Long> aMissingPreds = aTarget.getSignature().getMissingKeys(aCSet.getSignature());
			// A remainder is queued only when the target lacks some, but not all, of the set's
			// predicates. It carries those predicates with their counts and the same distinct
			// count.
			if (!aMissingPreds.isEmpty() && aMissingPreds.size() < aCSet.getSignature().length()) {
				// the predicates missing from the target are queued for another merging round
				LongIntOpenHashMap aPropMap = new LongIntOpenHashMap(aMissingPreds.size());
				for (Long aPred : aMissingPreds) {
					aPropMap.put(aPred, aCSet.getPropertyCount(aPred));
				}
				theToBeMerged[aNextPos++] = new MemCharacteristicSet(aPropMap, aCSet.getDistinct());
			}
			aTarget.add(aCSet);
		}				
		LOGGER.debug("Merging round done, " + aNextPos + " sets to be merged");
		// True when remainders were queued for another round.
		return theToBeMerged[0] != null;
	}
	
	private AbstractCharacteristicSet pickTheLargest(Collection<AbstractCharacteristicSet> theCharSets, CharSetCardinalityComparator theCmp) {
		AbstractCharacteristicSet aLargest = null;
		for (AbstractCharacteristicSet aCSet : theCharSets) {
			// On ties the first set found is kept.
			if (aLargest == null || theCmp.compare(aLargest, aCSet) < 0) {
				aLargest = aCSet;
			}
		}
		return aLargest;
	}
	
	/**
	 * Compute all the characteristic sets of this charset type
	 */
	protected abstract Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader theConn, AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor);
}
