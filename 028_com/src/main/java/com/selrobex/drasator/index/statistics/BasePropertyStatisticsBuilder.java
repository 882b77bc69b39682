/*
 * Gathers statistics for each property, keyed by a long property id, into a map made by
 * RestrictedStatisticsMap.concurrent. That map is given the supplier that the chosen factory
 * method supplies for entries. Domain facts and range facts arrive through separate calls, and
 * each call updates only its own fields of the property's entry, so the two can come in either
 * order. build hands back that same map object rather than a snapshot.
 */
package com.selrobex.drasator.index.statistics;

import java.util.function.Supplier;

import static com.selrobex.drasator.index.statistics.ChainStatistics.UNAVAILABLE;
import static com.selrobex.drasator.index.statistics.MemPropertyStatistics.MAX_PROPERTIES;
import static java.util.Comparator.comparingLong;

public class BasePropertyStatisticsBuilder {

    private final RestrictedStatisticsMap<SinglePropertyStatistics> mStatsMap;

    private BasePropertyStatisticsBuilder(final Supplier<SinglePropertyStatistics> theGetStatistics) {
        // Entries are ordered by SinglePropertyStatistics::getSize. The two limits passed are four
        // times MAX_PROPERTIES and MAX_PROPERTIES itself.
        mStatsMap = RestrictedStatisticsMap.concurrent(theGetStatistics,
                                                       comparingLong(SinglePropertyStatistics::getSize),
                                                       4 * MemPropertyStatistics.MAX_PROPERTIES,
                                                       MAX_PROPERTIES);
    }

    public static BasePropertyStatisticsBuilder withEmptyChainStatistics() {
        return new BasePropertyStatisticsBuilder(SinglePropertyStatistics::new);
    }

    public static BasePropertyStatisticsBuilder withUnavailableChainStatistics() {
        // Entries from this builder start with UNAVAILABLE chain statistics instead of what the
        // no-argument constructor sets.
        return new BasePropertyStatisticsBuilder(() -> new SinglePropertyStatistics(UNAVAILABLE));
    }

    public void setDomain(final long theProperty, final long theDomain, final double theAvgOutDegree) {
        mStatsMap.update(theProperty, s -> {
            s.setDomainSize(theDomain);
            s.setAvgOutDegree(theAvgOutDegree);
        });
    }

    public void setRange(final long theProperty,
                         final long theRange,
                         final double theAvgInDegree,
                         final double theObjectObjectCardinality) {

        // Supplies the dummy multiset as the per-object counts, so count reports 0 for every
        // object and size is 0.
        setRange(theProperty, theRange, theAvgInDegree, theObjectObjectCardinality, ApproximateLongMultiset.dummy());
    }


    public void setRange(final long theProperty,
                         final long theRange,
                         final double theAvgInDegree,
                         final double theObjectObjectCardinality,
                         final ApproximateLongMultiset theObjectCounts) {

        mStatsMap.update(theProperty, s -> {
            s.setRangeSize(theRange);
            s.setAvgInDegree(theAvgInDegree);
            s.setObjectObjectCardinality(theObjectObjectCardinality);
            s.setObjectCounts(theObjectCounts);
        });
    }

    /**
     * Returns the live map itself. Any setDomain or setRange call made after build is therefore
     * visible through the result.
     */
    public IndexedStatisticsMap<SinglePropertyStatistics> build() {
        return mStatsMap;
    }
}
