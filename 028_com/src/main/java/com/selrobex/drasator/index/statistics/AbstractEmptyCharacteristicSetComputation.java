package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongHashMap;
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
 * Computes characteristic sets and, above MAX_SET_NUMBER, keeps the largest and folds the rest
 * into supersets of them.
 */
public abstract class AbstractEmptyCharacteristicSetComputation {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEmptyCharacteristicSetComputation.class);

    /**
     * The max number of CS computed for a collections.
     * Additional CS are merged in pre computation
     */
    static final int MAX_SET_NUMBER = 1000;

    /**
     * To be selected for a merge, a CS must have more than this number of distinct subjects
     */
    private static final int CHAR_SET_MIN_SIZE = 5;

    /**
     * Returns a collection of {@link AbstractCharacteristicSet} by given {@link IndexReader}
     * @param theConn the connection, cannot be {@code null}
     * @param theCharSets the special table for {@link AbstractCharacteristicSet}s
     * @param theMonitor a progress monitor
     * @return a non-null collection of {@link AbstractCharacteristicSet}s.
     */
    public Collection<AbstractCharacteristicSet> compute(IndexReader theConn, AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor) {

        Timer t = new Timer("char_set_subj.compute");
        t.start();
        Collection<AbstractCharacteristicSet> aCharSets = computeAllCharacteristicSets(theConn, theCharSets, theMonitor);

        t.stop();
        LOGGER.debug("{} finished in {}", t.getName(), t.format());

        // Merge only runs past the cap; its surplus array length would be negative otherwise.
        if (aCharSets.size() > MAX_SET_NUMBER) {
            return merge(aCharSets, MAX_SET_NUMBER);
        }

        return aCharSets;
    }

    /**
     * Merge the set of given {@link AbstractCharacteristicSet}s
     * @param theCharSetsCollection
     * @return
     */
    protected Collection<AbstractCharacteristicSet> merge(Collection<AbstractCharacteristicSet> theCharSetsCollection, int theMaxCSNumber) {
        int i = 0;
        int j = 0;
        AbstractCharacteristicSet aCurrentMin = null;
        AbstractCharacteristicSet aTooSmall   = null;

        Timer t = new Timer("char_set.merge");
        t.start();

        LOGGER.debug("Total number of characteristic sets: " + theCharSetsCollection.size());

        CharSetCardinalityComparator aCmp = new CharSetCardinalityComparator();
        PriorityQueue<AbstractCharacteristicSet> aQueue = new PriorityQueue<AbstractCharacteristicSet>(theMaxCSNumber, aCmp);

        // One slot per set beyond the cap, e.g. 1,200 sets and a cap of 1,000 give 200; each later
        // set yields at most one entry, so it never overflows.
        AbstractCharacteristicSet[] aToBeMerged = new AbstractCharacteristicSet[theCharSetsCollection.size() - theMaxCSNumber];

        for (AbstractCharacteristicSet aCSet : theCharSetsCollection) {
            // The first theMaxCSNumber sets enter the queue whatever their size.
            if (i < theMaxCSNumber)  {//fill the queue with the max number of sets
                aQueue.add(aCSet);
            }
            else {
                aTooSmall = null;
                aCurrentMin = (aCurrentMin == null) ? aQueue.peek() : aCurrentMin;

                // The queue head is its smallest member; a later set ranking above it evicts the
                // head, so the queue ends up holding the largest sets.
                if (aCmp.compare(aCurrentMin, aCSet) < 0) { // smaller than one of them
                    aTooSmall = aQueue.poll();
                    aQueue.add(aCSet);
                    aCurrentMin = aQueue.peek(); // new minimum
                }
                else {
                    aTooSmall = aCSet;
                }

                // Sets with 5 or fewer distinct subjects are dropped rather than merged.
                if (aTooSmall.distinctSubjects() > CHAR_SET_MIN_SIZE) {
                    aToBeMerged[j++] = aTooSmall;
                }
            }
            i++;
        }

        // fill an in-memory character set lookup
        Trie<AbstractCharacteristicSet> aTrie = new Trie<AbstractCharacteristicSet>();
        // Merge targets are the very objects in the queue, so adding into them updates the
        // returned collection.
        for (AbstractCharacteristicSet aCSet : aQueue) {
            aTrie.put(aCSet.getSignature().getKeys(), aCSet);
        }

        // merge algoritmh starts here
        boolean aContinue = false;
        LOGGER.debug(j + " sets to be merged");
        // Each round may leave split-off remainders; rounds repeat until one leaves none.
        do {
            aContinue = merge(aTrie, aToBeMerged, aCmp);
        }
        while (aContinue);

        // Merging only adds into existing sets, so the queue size stays as filled; this check just
        // logs.
        if (aQueue.size() != theMaxCSNumber) {
            LOGGER.error("The merge operation on characteristic sets produced " + aQueue.size() + " sets instead of the expected " + theMaxCSNumber);
        }

        t.stop();
        LOGGER.debug("{} finished in {}", t.getName(), t.format());
        return aQueue;
    }

    /**
     * @param theTrie the trie of characteristic sets
     * @param theToBeMerged
     * @param theCmp
     */
    private boolean merge(Trie<AbstractCharacteristicSet> theTrie, AbstractCharacteristicSet[] theToBeMerged, CharSetCardinalityComparator theCmp) {
        int aNextPos = 0;

        // Pending entries are packed from index 0, so the first null ends the list.
        for (int k = 0; (k < theToBeMerged.length) && (theToBeMerged[k] != null); k++) {
            AbstractCharacteristicSet aCSet = theToBeMerged[k];
            Collection<AbstractCharacteristicSet> aSuperSets = theTrie.getApproximatelyMatchingValues(aCSet.getSignature().getKeys());

            // Cleared before any remainder is written; aNextPos never exceeds k, so a remainder
            // never overwrites an unprocessed entry.
            theToBeMerged[k] = null;

            if (aSuperSets.isEmpty()){
                LOGGER.error("Characteristic set " + aCSet + " can't be merged into any other sets and is lost");
            }
            else {
                AbstractCharacteristicSet aTarget = pickTheLargest(aSuperSets, theCmp);

                // 1. Adding missing predicate count map to the set of characterist of target
                List<Long> aMissingPreds = aTarget.getSignature().getMissingKeys(aCSet.getSignature());

                // When some but not all source predicates are missing from the target, those
                // predicates and their counts form a new set with the same distinct count, merged
                // in a later round.
                if (!aMissingPreds.isEmpty() && (aMissingPreds.size() < aCSet.getSignature().length())) {
                    LongLongHashMap aPropMap = new LongLongHashMap(aMissingPreds.size());
                    for (long aPred : aMissingPreds) {
                        aPropMap.put(aPred, aCSet.propertyCount(aPred));
                    }
                    theToBeMerged[aNextPos++] = new MemCharacteristicSet(aPropMap, aCSet.distinctSubjects());
                }

                // The whole source is added to the target whether or not a remainder was split
                // off.
                aTarget.add(aCSet);
            }

        }
        LOGGER.debug("Merging round done, " + aNextPos + " sets to be merged");

        // Remainders are written from index 0, so an empty first slot means the round left
        // nothing.
        return theToBeMerged[0] != null; //if the first has been emptied then all the others are empty
    }

    // Pick the biggest of some characteristic sets
    private AbstractCharacteristicSet pickTheLargest(Collection<AbstractCharacteristicSet> theCharSets, CharSetCardinalityComparator theCmp) {
        AbstractCharacteristicSet aLargest = null;

        for (AbstractCharacteristicSet aCSet : theCharSets) {
            // On ties the earlier set is kept; null is returned only for an empty collection.
            if ((aLargest != null) && (theCmp.compare(aLargest, aCSet) >= 0)) {
                continue;
            }
            aLargest = aCSet;
        }
        return aLargest;
    }

    /**
     * Computes all the characteristic sets from the given reader
     * @param theConn
     * @return
     */
    protected abstract Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader theConn,
                                                                                          AbstractCharacteristicSets theCharSets,
                                                                                          ProgressMonitor theMonitor);
}
