package com.drasator.common.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A gauge set by name is registered once and reports the last value set; a name held by another kind of metric is
 * refused.
 */
public class MetricsGaugeTest {

    @Test
    public void setGaugeRegistersOnceAndKeepsTheLastValue() {
        final MetricRegistry aRegistry = new MetricRegistry();
        Metrics.setGauge(aRegistry, "kg.take", 5L);
        Metrics.setGauge(aRegistry, "kg.take", 7L);

        assertEquals(1, aRegistry.getGauges().size());
        assertEquals(7L, ((Gauge<?>) aRegistry.getGauges().get("kg.take")).getValue());

        Metrics.setGauge(aRegistry, "kg.rate", 2.5);
        assertEquals(2.5, ((Gauge<?>) aRegistry.getGauges().get("kg.rate")).getValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANameHeldByAnotherMetric() {
        final MetricRegistry aRegistry = new MetricRegistry();
        aRegistry.register("kg.take", new Counter());
        Metrics.setGauge(aRegistry, "kg.take", 1L);
    }
}
