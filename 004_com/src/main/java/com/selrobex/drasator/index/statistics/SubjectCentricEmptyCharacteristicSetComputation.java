package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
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
 * Subject-ordered characteristic sets computation algorithm.
 * <p/>
 * The idea is to iterate over the {@link com.selrobex.drasator.index.IndexOrder#SPC} index, or the
 * {@link com.selrobex.drasator.index.IndexOrder#SPOC} index if the former is not available, which store triples in subject order.
 * For each {@code subject} collect a signature and hash it into a map of all characteristic sets maintained in the memory.<br/>
 * <p/>
 * If such a set doesn't exist it will be created.<br/>
 * Each {@code subject} is then associated with its characteristic set.<br/>
 * </p>
 *
 * @see AbstractEmptyCharacteristicSetComputation
 */
public class SubjectCentricEmptyCharacteristicSetComputation extends AbstractEmptyCharacteristicSetComputation {

    protected static final Logger LOGGER = LoggerFactory.getLogger(SubjectCentricEmptyCharacteristicSetComputation.class);

    /**
     * Prefers the binary SPC index. Otherwise the SPOC ternary index is wrapped as binary counts,
     * and both are read with the SPC transformer.
     */
    private static Iterable<BinaryCount> selectSPIndex(IndexReader theConn) {
        IndexOrder aSPOrder = IndexOrders.selectOrder(theConn, IndexOrder.SPC);

        return aSPOrder != null
               ? theConn.getBinaryIndex(aSPOrder)
               : BinaryCounts.from(theConn.getTernaryIndex(IndexOrders.selectOrder(theConn, IndexOrder.SPOC)));
    }

    /*
     * Characteristic sets are computed along with their subjects in a subject-centric way by
     * scanning the SP index in subject order.
     */
    @Override
    public Collection<AbstractCharacteristicSet> computeAllCharacteristicSets(IndexReader theConn,
                                                                              AbstractCharacteristicSets theCharSets,
                                                                              ProgressMonitor theMonitor) {
        // Signatures key the map, so subjects with equal signatures share one stored set. Property
        // counts sum entry counts: entries of 2 and 3 for one property give 5.
        Map<Signature, AbstractCharacteristicSet> aCharSets = Maps.newHashMap();

        Iterable<BinaryCount> aSPIndex = selectSPIndex(theConn);
        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.SPC);

        // first subject, first property.
        long aCurrSubject = -1, aCurrProperty = -1;
        int aPropCounter = 0;
        long aSubjCounter = 0;
        LongIntHashMap aPropCounts = new LongIntHashMap();

        for (BinaryCount aQuad : aSPIndex) {
            long aSubject = aTransformer.getX(aQuad);
            long aProperty = aTransformer.getY(aQuad);

            // -1 marks "no subject yet", so the first entry only seeds the current subject and
            // property. This relies on subject and property ids being non-negative.
            if (aCurrSubject < 0) {
                aCurrSubject = aSubject;
                aCurrProperty = aProperty;
                aPropCounter = 0;
            }

            // add a set if property or subject changes for the current subject
            if (aCurrSubject < aSubject) {
                // another subject
            /*
             * Force adding a set at the end of a subject's subgraph
             */
                aPropCounts.put(aCurrProperty, aPropCounter);

                // create and add new set
                AbstractCharacteristicSet aNewSet = theCharSets.createNewCharacteristicSet(++aSubjCounter, aPropCounts);
                // now if this set was detected just now we add it, if it already exists
                // we just add statistics about it.
                AbstractCharacteristicSet aStored = aCharSets.get(aNewSet.getSignature());

                // A subject change is detected with <, so the index must yield subjects in
                // ascending order. A set seen for the first time is stored, and later subjects
                // with the same signature are merged into it with add.
                if (aStored == null) {
                    aCharSets.put(aNewSet.getSignature(), aNewSet);
                    aStored = aNewSet;
                }
                else {
                    aStored.add(aNewSet);
                }
                theCharSets.addSubjectToCharacteristicSet(aStored, aCurrSubject);

                aPropCounts = new LongIntHashMap();
                // Reset so every createNewCharacteristicSet call receives a count of 1, one
                // subject per new set.
                aSubjCounter = 0;
                aCurrSubject = aSubject;
                aPropCounter = 0;
                aCurrProperty = aProperty;
            }
            else if (aProperty != aCurrProperty) { // another property
                // Records the finished property's total for this subject before counting the next
                // property.
                aPropCounts.put(aCurrProperty, aPropCounter);

                aCurrProperty = aProperty;
                aPropCounter = 0;
            }

            // add it as there is another statement for this property that we're processing
            aPropCounter += aQuad.getCount();

            theMonitor.increment(1L);
        }

        // An empty index has no subject to close.
        if (aCurrSubject < 0) {
            return aCharSets.values();
        }

        // The last subject is never followed by a subject change, so it is closed after the loop.
        aPropCounts.put(aCurrProperty, aPropCounter);

        AbstractCharacteristicSet aNewSet = theCharSets.createNewCharacteristicSet(++aSubjCounter, aPropCounts);
        AbstractCharacteristicSet aStored = aCharSets.get(aNewSet.getSignature());
        // add returns the merged set. When the signature is already stored, put keeps the same
        // key.
        aStored = aStored == null ? aNewSet : aStored.add(aNewSet);
        aCharSets.put(aStored.getSignature(), aStored);
        theCharSets.addSubjectToCharacteristicSet(aStored, aCurrSubject);

        // Now all empty characteristic sets are built and subjects are bound with their sets

        return aCharSets.values();
    }

    /**
     * A task that persist a pair (character set, subject) passed to it via the given queue.
     */
    private static class AssociateSubjectsWithCharSetTask implements Runnable {

        private final BlockingQueue<Pair<AbstractCharacteristicSet, Long>> mQueue;
        private final AbstractCharacteristicSets mCharSets;

        AssociateSubjectsWithCharSetTask(AbstractCharacteristicSets theCharSets,
                                         BlockingQueue<Pair<AbstractCharacteristicSet, Long>> theObjCountQueue) {
            mQueue = theObjCountQueue;
            mCharSets = theCharSets;
        }

        @Override
        public void run() {
            try {
                Pair<AbstractCharacteristicSet, Long> aNextPair;
                final Timer t = new Timer("char_set.subj_assoc");

                while (true) {
                    aNextPair = mQueue.take();

                    // A pair with a null set is the end marker that stops this task.
                    if (aNextPair.first == null) {
                        LOGGER.debug("{} finished in {}", t.getName(), t.format());
                        break;
                    }

                    t.start();
                    mCharSets.addSubjectToCharacteristicSet(aNextPair.first, aNextPair.second);
                    t.stop();
                }
            }
            catch (InterruptedException e) {
                System.out.println("interrupted");
            }
        }
    }
}
