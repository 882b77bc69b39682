/*
 * Builds characteristic sets in one pass over an SP-ordered index, from the SPC binary index when
 * one can be selected and from the SPOC ternary index through BinaryCounts.from otherwise.
 * Consecutive entries of one subject are folded into a map of property to summed count, that map
 * becomes a new set, and sets with equal signatures are merged into the first one stored. Each
 * subject is registered with its stored set through theCharSets. A separate runnable registers
 * (set, subject) pairs taken from a queue until a null set arrives.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Computation of an empty characteristic sets out of existing SP index from Drasator.
 * </p>
 * 
 */
public class SubjectCentricEmptyCharacteristicSetComputation extends
        AbstractEmptyCharacteristicSetComputation {

    protected static final Logger LOGGER = LoggerFactory
            .getLogger(SubjectCentricEmptyCharacteristicSetComputation.class);

    private static Iterable<BinaryCount> selectSPIndex(IndexReader theConn) {
        IndexOrder aSPOrder = com.selrobex.drasator.index.IndexOrders.selectOrder(theConn,
                com.selrobex.drasator.index.IndexOrder.SPC);
        return aSPOrder != null ? theConn.getBinaryIndex(aSPOrder) : BinaryCounts
                .from(theConn.getTernaryIndex(com.selrobex.drasator.index.IndexOrders
                        .selectOrder(theConn, com.selrobex.drasator.index.IndexOrder.SPOC)));
    }

    @Override
    public Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader theConn,
            final AbstractCharacteristicSets theCharSets, ProgressMonitor theMonitor) {

        Map<Signature, AbstractCharacteristicSet> aCharSets = Maps.newHashMap();
        Iterable<BinaryCount> aSPIndex = selectSPIndex(theConn);
        BinaryTransformer aTransformer = BinaryTransformers
                .getTransformer(IndexOrder.SPC);

        // -1 stands for "no subject yet", so the first entry initialises the running state.
        long aCurrSubject = -1, aCurrProperty = -1;
        int aPropCounter = 0;
        long aSubjCounter = 0;
        LongIntOpenHashMap aPropCounts = new LongIntOpenHashMap();

        for (BinaryCount aQuad : aSPIndex) {

            long aSubject = aTransformer.getX(aQuad);
            long aProperty = aTransformer.getY(aQuad);

            if (aCurrSubject < 0) {
                aCurrSubject = aSubject;
                aCurrProperty = aProperty;
                aPropCounter = 0;
            }
            // A subject change is detected by a larger id, which depends on the index being sorted
            // by subject. For entries (s1,p1,2), (s1,p2,1), (s2,p1,1), the arrival of s2 flushes
            // p2's count and yields {p1:2, p2:1} for s1.
            if (aCurrSubject < aSubject) {
                aPropCounts.put(aCurrProperty, aPropCounter);
                // The counter is reset to 0 after each subject, so the first argument passed here
                // is 1.
                AbstractCharacteristicSet aNewSet = theCharSets.createNewCharacteristicSet(
                        ++aSubjCounter, aPropCounts);
                // Sets with an equal signature are merged into the first instance stored, which
                // stays the map's value.
                AbstractCharacteristicSet aStored = aCharSets.get(aNewSet.getSignature());
                if (aStored == null) {
                    aCharSets.put(aNewSet.getSignature(), aNewSet);
                    aStored = aNewSet;
                } else {
                    aStored.add(aNewSet);
                }
                theCharSets.addSubjectToCharacteristicSet(aStored, aCurrSubject);

                // A new map is allocated instead of clearing the old one, so the map handed to
                // createNewCharacteristicSet is not modified afterwards.
                aPropCounts = new LongIntOpenHashMap();
                aSubjCounter = 0;
                aCurrSubject = aSubject;
                aPropCounter = 0;
                aCurrProperty = aProperty;
            } else if (aProperty != aCurrProperty) {
                aPropCounts.put(aCurrProperty, aPropCounter);
                aCurrProperty = aProperty;
                aPropCounter = 0;
            }
            // Counts are summed per property within the subject, and the monitor advances by one
            // per index entry.
            aPropCounter += aQuad.getCount();
            theMonitor.increment(1);
        }

        // An empty index leaves aCurrSubject at -1, so an empty collection is returned.
        if (aCurrSubject < 0) {
            return aCharSets.values();
        }
        // The loop flushes a subject only when the next one starts, so the last subject is
        // completed here.
        aPropCounts.put(aCurrProperty, aPropCounter);
        AbstractCharacteristicSet aNewSet = theCharSets.createNewCharacteristicSet(++aSubjCounter,
                aPropCounts);
        AbstractCharacteristicSet aStored = aCharSets.get(aNewSet.getSignature());
        // The value returned by add is what gets stored under the signature.
        aStored = aStored == null ? aNewSet : aStored.add(aNewSet);
        aCharSets.put(aStored.getSignature(), aStored);
        theCharSets.addSubjectToCharacteristicSet(aStored, aCurrSubject);

        return aCharSets.values();
    }

    /**
     * Drains (set, subject) pairs from its queue and registers each subject with its set until a
     * pair with a null set arrives.
     */
    private static class AssociateSubjectsWithCharSetTask implements Runnable {

        private final BlockingQueue<Pair<AbstractCharacteristicSet, Long>> mQueue;

        private final AbstractCharacteristicSets mCharSets;

        AssociateSubjectsWithCharSetTask(
                AbstractCharacteristicSets theCharSets,
                BlockingQueue<Pair<AbstractCharacteristicSet, Long>> theObjCountQueue) {
            mQueue = theObjCountQueue;
            mCharSets = theCharSets;
        }

        @Override
        public void run() {
            Pair<AbstractCharacteristicSet, Long> aNextPair;
            try {
                Timer t = new Timer("char_set.subj_assoc");
                while ((aNextPair = mQueue.take()).first != null) {
                    t.start();
                    mCharSets.addSubjectToCharacteristicSet(aNextPair.first, aNextPair.second);
                    t.stop();
                }
                LOGGER.debug("{} finished in {}", t.getName(), t.format());
            } catch (InterruptedException e) {
                // ignore
                System.out.println("interrupted");
            }
        }

    }
}
