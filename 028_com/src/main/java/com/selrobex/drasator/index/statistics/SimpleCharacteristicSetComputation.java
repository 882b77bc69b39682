/*
 * Walks the SPO-ordered ternary index once and emits one characteristic set per subject, built
 * from per-property triple counts and per-object counts, each with a count of 1. It relies on SPO
 * order so that all triples of a subject, and of each of its properties, arrive in one contiguous
 * run.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;

public class SimpleCharacteristicSetComputation {

    public void compute(IndexConnection theConnection, AbstractCharacteristicSets theCharSets) {
        TernaryIndex aSPO = theConnection.getReader().getTernaryIndex(IndexOrder.SPO);
        if (aSPO.size() == 0) {
            return;
        }
        // Seeding from the first triple means the first loop pass sees no subject or property
        // change, so no empty set is emitted.
        Quad aFirst = aSPO.iterator().next();
        long aCurrSubj = aFirst.getX();
        long aCurrProp = aFirst.getY();
        int aCurrPropCount = 0;
        LongIntHashMap aPropCounters = new LongIntHashMap();
        LongIntHashMap aObjCounters = new LongIntHashMap();
        for (Quad aTriple : aSPO) {
            long aSubj = aTriple.getX();
            if (aSubj != aCurrSubj) {
                // The pending count belongs to the previous subject, so it must be stored before
                // the maps are replaced.
                aPropCounters.put(aCurrProp,aCurrPropCount);
                aCurrPropCount = 0;
                aCurrProp = aTriple.getY();
                // push the set!
                AbstractCharacteristicSet aCharSet = new MemCharacteristicSet(aPropCounters, aObjCounters, 1);
                theCharSets.add(aCharSet);
                aPropCounters = new LongIntHashMap();
                aObjCounters = new LongIntHashMap();
                aCurrSubj = aSubj;
                aCurrProp = aTriple.getY();
                // fall thru and treat as a new subject
            }
            if (aTriple.getY() != aCurrProp) {
                aPropCounters.put(aCurrProp,aCurrPropCount);
                aCurrPropCount = 0;
                aCurrProp = aTriple.getY();
            }
            // same property and subject, increment the object counter
            aCurrPropCount++;
            long aObj = aTriple.getZ();
            // Objects are counted across all properties of the subject: triples
            // (p1,o1),(p1,o2),(p2,o1) give properties {p1:2,p2:1} and objects {o1:2,o2:1}.
            int aObjCount = aObjCounters.getOrDefault(aObj, 0) + 1;
            aObjCounters.put(aObj,aObjCount);
        }
        // push the last one
        aPropCounters.put(aCurrProp,aCurrPropCount);
        // The last subject is never followed by a different subject, so it is flushed here.
        theCharSets.add(new MemCharacteristicSet(aPropCounters, aObjCounters, 1));
    }

}
