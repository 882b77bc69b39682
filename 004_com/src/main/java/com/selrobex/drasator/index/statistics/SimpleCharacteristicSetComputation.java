package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;

import java.util.Iterator;

/**
 * <p>The most straightforward way of populating a collection of characteristic sets with the information read from the SPO index.</p>
 * <p>In other words, it creates a {@link com.selrobex.drasator.index.statistics.MemCharacteristicSet characteristic set} in memory for each
 * distinct subject.</p>
 */
public class SimpleCharacteristicSetComputation {

    /**
     * <p>Computes distinct characteristic sets from the data stored in the given connection, and stores them into
     * <em>theCharSets</em>. </p>
     *
     * @param theConnection existing data set to take the data from
     * @param theCharSets existing collection of characteristic sets to store computed entries to
     */
    public void compute(IndexConnection theConnection,
                        AbstractCharacteristicSets theCharSets) {
        // The SPO index keeps each subject's triples together and ordered by property, so one pass
        // can build one set per subject. An empty index adds no sets.
        TernaryIndex aSPO = theConnection.getReader().getTernaryIndex(IndexOrder.SPO);
        if (aSPO.size() == 0) {
            return;
        }

        // Seeds the current subject and property from the first triple, so the first loop pass
        // neither closes a set nor records a property.
        Quad aFirst = aSPO.iterator().next();
        long aCurrSubj = aFirst.getX(), aCurrProp = aFirst.getY();
        int aCurrPropCount = 0;

        LongIntHashMap aPropCounters = new LongIntHashMap();
        LongIntHashMap aObjCounters = new LongIntHashMap();

        Iterator<Quad> iterator = aSPO.iterator();
        while (iterator.hasNext()) {
            Quad aTriple = iterator.next();
            long aSubj = aTriple.getX();
            // A subject change closes the previous subject's set. Each set is built with a count
            // of 1 because it covers one subject.
            if (aSubj != aCurrSubj) {
                // a new characteristic set
                aPropCounters.put(aCurrProp, aCurrPropCount);
                aCurrPropCount = 0;
                aCurrProp = aTriple.getY();

                AbstractCharacteristicSet aCharSet = new MemCharacteristicSet(aPropCounters,
                                                                              aObjCounters,
                                                                              1);
                theCharSets.add(aCharSet);

                aPropCounters = new LongIntHashMap();
                aObjCounters = new LongIntHashMap();
                aCurrSubj = aSubj;
                aCurrProp = aTriple.getY();
            }

            // Right after a subject change, aCurrProp already holds this triple's property, so
            // this branch does not fire for it.
            if (aTriple.getY() != aCurrProp) {
                // a new property
                aPropCounters.put(aCurrProp, aCurrPropCount);
                aCurrPropCount = 0;
                aCurrProp = aTriple.getY();
            }

            aCurrPropCount++;

            long aObj = aTriple.getZ();
            // Tallies objects per subject: objects 7, 7, 9 give {7:2, 9:1}.
            int aObjCount = aObjCounters.containsKey(aObj)
                    ? aObjCounters.indexGet(aObjCounters.indexOf(aObj)) + 1 : 1;
            aObjCounters.put(aObj, aObjCount);
        }

        // The last subject has no following subject change, so its set is closed here.
        aPropCounters.put(aCurrProp, aCurrPropCount);

        theCharSets.add(new MemCharacteristicSet(aPropCounters, aObjCounters, 1));
    }
}
