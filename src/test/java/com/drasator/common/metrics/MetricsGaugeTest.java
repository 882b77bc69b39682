/*
 * Tests the Metrics helpers over a Dropwizard MetricRegistry and the database-wide native gauges.
 * One test sets a gauge by name twice, another by a name a Counter already holds, and both check
 * what the registry then contains. The native test writes a statistics struct into a ByteBuffer,
 * parses it with NativeDatabaseStatistics, feeds the parsed stats into a BackUpdatingGaugeSet
 * through NativeMetrics.totalNativeMetrics, and reads the total gauges.
 */
package com.drasator.common.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A gauge set by name is registered once and reports the last value set; a name held by another kind of metric is
 * refused. The database-wide native gauges sum one ternary index and all the others on every read.
 */
public class MetricsGaugeTest {

    @Test
    public void setGaugeRegistersOnceAndKeepsTheLastValue() {
        final MetricRegistry aRegistry = new MetricRegistry();
        Metrics.setGauge(aRegistry, "kg.take", 5L);
        // The second set reuses the gauge registered by the first call, so the registry still
        // holds one gauge, and that gauge now reports 7.
        Metrics.setGauge(aRegistry, "kg.take", 7L);

        assertEquals(1, aRegistry.getGauges().size());
        assertEquals(7L, ((Gauge<?>) aRegistry.getGauges().get("kg.take")).getValue());

        // A Double value works through the same call, so the gauge is not tied to one number type.
        Metrics.setGauge(aRegistry, "kg.rate", 2.5);
        assertEquals(2.5, ((Gauge<?>) aRegistry.getGauges().get("kg.rate")).getValue());
    }

    @Test
    public void nativeTotalsCountTheTernaryIndexOnEveryRead() {
        // The buffer uses native byte order to match what parseStruct reads.
        final ByteBuffer aStruct = ByteBuffer.allocate(NativeDatabaseStatistics.NATIVE_SIZE).order(ByteOrder.nativeOrder());
        // The leading long comes before the per-index blocks.
        aStruct.putLong(1);
        for (NativeDatabaseStatistics.IndexType aType : NativeDatabaseStatistics.IndexType.values()) {
            // Each index type gets an equal share of the struct after the leading long, counted in
            // longs. The last three of those slots are left free for the doubles written below,
            // and every other slot is set to 1.
            for (int i = 0; i < (NativeDatabaseStatistics.NATIVE_SIZE - Long.BYTES) / NativeDatabaseStatistics.IndexType.values().length / Long.BYTES - 3; i++) {
                aStruct.putLong(1);
            }
            aStruct.putDouble(1).putDouble(1).putDouble(1);
        }
        // Flipping sets the limit to what was written and the position back to 0, so parseStruct
        // reads from the start.
        aStruct.flip();
        final NativeDatabaseStatistics aStats = NativeDatabaseStatistics.parseStruct(aStruct);
        // The reload supplier always returns the same parsed stats, and the hour-long interval
        // keeps a timed reload from running during the test.
        final Map<String, Metric> aGauges = NativeMetrics.totalNativeMetrics("db", new BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics>()
                                                                                   .reloadWith(() -> aStats)
                                                                                   .setReloadInterval(1, TimeUnit.HOURS))
                                                                              .build()
                                                                              .getMetrics();

        // one of the 12 ternary indexes and the 21 others, each with 1 file
        for (int i = 0; i < 2; i++) {
            // The loop reads each gauge twice, so the totals must be the same on a later read as
            // on the first one.
            assertEquals(22L, ((Gauge<?>) aGauges.get(Metrics.Naming.Index.numFiles("db", null))).getValue());
            assertEquals(1L, ((Gauge<?>) aGauges.get(Metrics.Naming.Index.numKeys("db", null))).getValue());
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANameHeldByAnotherMetric() {
        final MetricRegistry aRegistry = new MetricRegistry();
        // A Counter takes the name first, so setGauge meets a metric of another kind under that
        // name.
        aRegistry.register("kg.take", new Counter());
        Metrics.setGauge(aRegistry, "kg.take", 1L);
    }
}
