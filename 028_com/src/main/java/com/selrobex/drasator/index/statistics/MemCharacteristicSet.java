/*
 * Extends the abstract characteristic set with per-object counts held in a long-to-long map, which
 * merging adds into and objectCount reads.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.LongLongMap;

class MemCharacteristicSet extends AbstractCharacteristicSet {
    private LongLongMap mObjCounts = new LongLongHashMap();

    MemCharacteristicSet(final LongLongMap thePropMap, final long theDistinct) {
        super(thePropMap, theDistinct);
    }

    /**
     * Sums each incoming count into the existing one through addTo, so a key missing here starts
     * from zero.
     */
    void addObjectCounts(LongLongMap theObjCounters) {
        theObjCounters.forEach((com.carrotsearch.hppc.procedures.LongLongProcedure) mObjCounts::addTo);
    }

    @Override
    public String toString() {
        StringBuilder aBuilder = new StringBuilder();
        aBuilder.append("Distinct => ").append(distinctSubjects()).append(", ")
                .append(getPropertyMap().toString()).append(", ")
                .append(mObjCounts.toString());
        return aBuilder.toString();
    }

    LongLongMap getObjectCounts() {
        return mObjCounts;
    }

    @Override
    public long objectCount(long theObj) {
        // An object that was never counted yields the map's default of zero.
        return mObjCounts.get(theObj);
    }

    public AbstractCharacteristicSet add(final MemCharacteristicSet theCs) {
        // Merges the base part first, then adds the object counts; e.g. {7→2} merged with {7→3,
        // 9→1} gives {7→5, 9→1}.
        super.add(theCs);
        addObjectCounts(theCs.getObjectCounts());
        return this;
    }
}
