/*
 * Builds characteristic sets from an index through a subclass hook and, when there are more than
 * 1000, reduces them to 1000. The reduction keeps the sets ranked highest by
 * CharSetCardinalityComparator in a priority queue. Each displaced set with more than 5 distinct
 * subjects is folded into the highest-ranked kept set that approximately matches it. Rounds repeat
 * until no split-off pieces remain, and kept sets are changed in place as sets are added to them.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.trie.Trie;
import com.selrobex.drasator.index.IndexReader;

import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEmptyCharacteristicSetComputation {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEmptyCharacteristicSetComputation.class);

	/**
	 * Upper bound on the number of sets compute returns.
	 */
	static final int MAX_SET_NUMBER = 1000;

	/**
	 * Displaced sets with this many distinct subjects or fewer are discarded, not merged.
	 */
	private static final int CHAR_SET_MIN_SIZE = 5;

	public Collection<AbstractCharacteristicSet> compute(IndexReader theConn,
	                                                     AbstractCharacteristicSets theCharSets,
	                                                     ProgressMonitor theMonitor) {
		
		Timer t = new Timer("char_set_subj.compute");
		t.start();
		Collection<AbstractCharacteristicSet> aCharSets = computeAllCharacteristicSets(theConn, theCharSets, theMonitor);
		t.stop();
		LOGGER.debug("{} finished in {}", t.getName(), t.format());
		if (aCharSets.size() > MAX_SET_NUMBER) {
			return merge(aCharSets, MAX_SET_NUMBER);
		}
		return aCharSets;
	}


	protected Collection<AbstractCharacteristicSet> merge(Collection<AbstractCharacteristicSet> theCharSetsCollection, int theMaxCSNumber) {
		Timer t = new Timer("char_set.merge");
		t.start();
		LOGGER.debug("Total number of characteristic sets: " + theCharSetsCollection.size());

		CharSetCardinalityComparator aCmp = new CharSetCardinalityComparator();
		PriorityQueue<AbstractCharacteristicSet> aQueue = new PriorityQueue<AbstractCharacteristicSet>(theMaxCSNumber, aCmp);

		// Sized for every set beyond the cap; slots left by discarded small sets stay null at the
		// end.
		AbstractCharacteristicSet[] aToBeMerged = new AbstractCharacteristicSet[theCharSetsCollection.size() - theMaxCSNumber];
		int i = 0, j = 0;
		AbstractCharacteristicSet aCurrentMin = null;
		for (AbstractCharacteristicSet aCSet : theCharSetsCollection) {
			// The first theMaxCSNumber sets fill the queue. Each later set either replaces the
			// queue minimum, which is then displaced, or is displaced itself. Example with a cap
			// of 2: ranks 10 and 20 fill the queue, then 15 replaces 10.
			if (i < theMaxCSNumber) {
				aQueue.add(aCSet);
			}
			else {
				AbstractCharacteristicSet aTooSmall = null;
				// The minimum is cached and refreshed only after the queue changes.
				aCurrentMin = aCurrentMin == null ? aQueue.peek() : aCurrentMin;
				if (aCmp.compare(aCurrentMin, aCSet) < 0) {
					aTooSmall = aQueue.poll();
					aQueue.add(aCSet);
					aCurrentMin = aQueue.peek();
				}
				else {
					aTooSmall = aCSet;
				}
				if (aTooSmall.getDistinct() > CHAR_SET_MIN_SIZE) {
					aToBeMerged[j++] = aTooSmall;
				}
			}
			i++;
		}
		// Only kept sets go into the trie, so displaced sets are never merged into one another.
		Trie<AbstractCharacteristicSet> aTrie = new Trie<AbstractCharacteristicSet>();
		for (AbstractCharacteristicSet aCSet : aQueue) {
			aTrie.put(aCSet.getSignature().getKeys(), aCSet);
		}
		boolean aContinue = false;
		LOGGER.debug(j + " sets to be merged");
		// A round can leave split-off pieces at the front of the array, so rounds repeat until one
		// leaves none.
		do {
			aContinue = merge(aTrie, aToBeMerged, aCmp);
		} while (aContinue);

		if (aQueue.size() != theMaxCSNumber) {
			LOGGER.error("The merge operation on characteristic sets produced " + aQueue.size() +
					     " sets instead of the expected " + theMaxCSNumber);
		}
		t.stop();
		LOGGER.debug("{} finished in {}", t.getName(), t.format());
		return aQueue;
	}

	/**
	 * Folds each pending set into the highest-ranked approximately matching kept set. Predicates
	 * the target lacks are split into a new set with the same distinct count, stored at the front
	 * of the array for the next round; aNextPos never passes k, so only handled slots are
	 * overwritten. A split happens only when some but not all predicates are missing, so each
	 * piece is strictly smaller.
	 */
	private boolean merge(Trie<AbstractCharacteristicSet> theTrie, AbstractCharacteristicSet[] theToBeMerged,
	                      CharSetCardinalityComparator theCmp) {
		int aNextPos = 0;
		for (int k = 0; k < theToBeMerged.length; k++) {
			if (theToBeMerged[k] != null) {
				AbstractCharacteristicSet aCSet = theToBeMerged[k];
				Collection<AbstractCharacteristicSet> aSuperSets = theTrie.getApproximatelyMatchingValues(aCSet
					                                                                                          .getSignature().getKeys());

				theToBeMerged[k] = null;
				if (aSuperSets.isEmpty()) {
					LOGGER.error("Characteristic set " + aCSet + " can't be merged into any other sets and is lost");
				}
				else {
					AbstractCharacteristicSet aTarget = pickTheLargest(aSuperSets, theCmp);
					List<Long> aMissingPreds = aTarget.getSignature().getMissingKeys(aCSet.getSignature());
					if (!aMissingPreds.isEmpty() && aMissingPreds.size() < aCSet.getSignature().length()) {
						LongIntHashMap aPropMap = new LongIntHashMap(aMissingPreds.size());
						for (long aPred : aMissingPreds) {
							aPropMap.put(aPred, aCSet.getPropertyCount(aPred));
						}
						theToBeMerged[aNextPos++] = new MemCharacteristicSet(aPropMap, aCSet.getDistinct());
					}
					aTarget.add(aCSet);
				}
			}
			else {
				// Pieces are packed from index 0, so the first null marks the end of pending work.
				break;
			}
		}
		LOGGER.debug("Merging round done, " + aNextPos + " sets to be merged");
		// Slot 0 holds a set only if this round split off a piece.
		return theToBeMerged[0] != null;
	}

	private AbstractCharacteristicSet pickTheLargest(Collection<AbstractCharacteristicSet> theCharSets, CharSetCardinalityComparator theCmp) {
		// Returns the maximum under the comparator; on ties the first one seen is kept.
		AbstractCharacteristicSet aLargest = null;
		for(AbstractCharacteristicSet aCSet : theCharSets) {
			if (aLargest == null || theCmp.compare(aLargest, aCSet) < 0) {
				aLargest = aCSet;
			}
		}
		return aLargest;
	}

	protected abstract Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader theConn, AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor);
}
