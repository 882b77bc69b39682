/*
 * Maps property ids to their statistics in a primitive-keyed HPPC map and answers lookups,
 * iteration and size from it. The two static merge methods build a new map instead of changing
 * their inputs' maps. mergeBase swaps in fresh base statistics while keeping each property's chain
 * statistics, and mergeChains attaches new chain statistics to existing or new per-property
 * objects; a null map, possible through the protected constructor, is treated as empty by forEach,
 * size and forProperty.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.selrobex.common.base.SystemUtil;
import com.google.common.collect.Iterators;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

public class MemPropertyStatistics implements PropertyStatistics {

    /**
     * The max number of properties that we will collect statistics for.
     */
    static final int MAX_PROPERTIES = SystemUtil.getPropertyAsInt("com.drasator.query.statistics.properties.limit", 1 << 10);

    private LongObjectMap<SinglePropertyStatistics> mStatisticsMap;

    protected MemPropertyStatistics() {
    }

    public MemPropertyStatistics(LongObjectMap<SinglePropertyStatistics> theStatisticsMap) {
        mStatisticsMap = theStatisticsMap;
    }

    public static PropertyStatistics mergeBase(PropertyStatistics theStatistics, IndexedStatisticsMap<SinglePropertyStatistics> theNewBaseStatistics) {
        LongObjectMap<SinglePropertyStatistics> aPropStatsMap = new LongObjectHashMap<>((int) theNewBaseStatistics.size());

        theStatistics.forEach((LongStatisticsConsumer<SinglePropertyStatistics>) aPropStatsMap::put);
        // Old entries are copied in first, so properties absent from the new base keep their
        // statistics. For an overlap, the new object inherits the old chain statistics before it
        // replaces the old entry; e.g. property 5 with old chains C and new base B ends up as B
        // carrying C.
        theNewBaseStatistics.forEach((theProperty, theStatsObject) -> {
            SinglePropertyStatistics aPrevious = aPropStatsMap.get(theProperty);
            if (aPrevious != null) {
                theStatsObject.setChainStatistics(aPrevious.getChainStatistics());
            }

            aPropStatsMap.put(theProperty, theStatsObject);
        });

        return new MemPropertyStatistics(aPropStatsMap);
    }

    public static PropertyStatistics mergeChains(PropertyStatistics theStatistics, IndexedStatisticsMap<PrecomputedChainStatistics> theNewChainStatistics) {
        LongObjectMap<SinglePropertyStatistics> aPropStatsMap = new LongObjectHashMap<>(theStatistics.size());

        theStatistics.forEach((LongStatisticsConsumer<SinglePropertyStatistics>) aPropStatsMap::put);
        theNewChainStatistics.forEach((theProperty, theChains) -> {
            SinglePropertyStatistics aBaseStats = aPropStatsMap.get(theProperty);
            // A property that has chains but no base statistics gets a new empty base object,
            // while an existing object is updated in place rather than copied.
            if (aBaseStats == null) {
                aBaseStats = new SinglePropertyStatistics();
            }

            aBaseStats.setChainStatistics(theChains);
            aPropStatsMap.put(theProperty, aBaseStats);
        });

        return new MemPropertyStatistics(aPropStatsMap);
    }

    @Override
    public Iterator<Map.Entry<Long, SinglePropertyStatistics>> iterator() {
        return Iterators.transform(mStatisticsMap.iterator(), theCursor -> new AbstractMap.SimpleImmutableEntry<Long, SinglePropertyStatistics>(theCursor.key, theCursor.value));
    }

    @Override
    public void forEach(LongStatisticsConsumer<SinglePropertyStatistics> theConsumer) {
        if (mStatisticsMap != null) {
            // Adapts the consumer to HPPC's procedure interface, so pairs arrive in the map's own
            // iteration order.
            mStatisticsMap.forEach((LongObjectProcedure<SinglePropertyStatistics>) theConsumer::consume);
        }
    }

    @Override
    public int size() {
        return mStatisticsMap == null ? 0 : mStatisticsMap.size();
    }

    public static PropertyStatistics empty() {
        return new MemPropertyStatistics(new LongObjectHashMap<>());
    }

    @Override
    public SinglePropertyStatistics forProperty(long theProperty) {
        // Never returns null: a missing map or a missing property yields a new empty statistics
        // object.
        if (mStatisticsMap == null) {
            return new SinglePropertyStatistics();
        }

        final SinglePropertyStatistics aStats = mStatisticsMap.get(theProperty);
        return aStats != null ? aStats : new SinglePropertyStatistics();
    }
}
