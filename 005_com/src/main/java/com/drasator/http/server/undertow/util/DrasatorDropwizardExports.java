/*
 * Builds Prometheus metric families from a Dropwizard registry each time collect is called, so
 * every scrape reads current values and nothing is cached between calls. collect walks the
 * registry's gauges, counters, meters, histograms and timers, in that order, and turns each entry
 * into one family. The helpers single, summary, sample and quantile shape the names and samples.
 * The class holds only the registry and registers nothing itself.
 */
package com.drasator.http.server.undertow.util;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.collect.ImmutableList;

import io.prometheus.client.Collector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports the metrics of a Dropwizard {@link MetricRegistry} to Prometheus: gauges and counters as gauges, meters as
 * counters, histograms and timers (in seconds) as summaries with their quantiles. Names are made Prometheus-safe,
 * e.g. {@code admin.threads.size} becomes {@code admin_threads_size}.
 */
public class DrasatorDropwizardExports extends Collector {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorDropwizardExports.class);

    /**
     * Label names shared by every quantile sample: each quantile sample carries this one label,
     * whose value is the quantile string, e.g. quantile="0.95".
     */
    private static final List<String> QUANTILE = ImmutableList.of("quantile");

    private final MetricRegistry mRegistry;

    public DrasatorDropwizardExports(final MetricRegistry theRegistry) {
        mRegistry = theRegistry;
    }

    @Override
    public List<MetricFamilySamples> collect() {
        final List<MetricFamilySamples> aSamples = new ArrayList<>();

        for (Map.Entry<String, Gauge> aEntry : mRegistry.getGauges().entrySet()) {
            // Only numeric and boolean gauge values can become a sample. A Boolean maps to 1 or 0,
            // and any other type, null included, is skipped with a trace log, so one odd gauge
            // does not fail the whole scrape.
            final Object aValue = aEntry.getValue().getValue();
            final double aNumber;
            if (aValue instanceof Number) {
                aNumber = ((Number) aValue).doubleValue();
            }
            else if (aValue instanceof Boolean) {
                aNumber = ((Boolean) aValue) ? 1 : 0;
            }
            else {
                LOGGER.trace("Gauge {} has a non-numeric value and is not exported", aEntry.getKey());
                continue;
            }
            aSamples.add(single(aEntry.getKey(), Type.GAUGE, "Gauge " + aEntry.getKey(), aNumber));
        }

        for (Map.Entry<String, Counter> aEntry : mRegistry.getCounters().entrySet()) {
            // Counters are exported with the gauge type, their count converted to a double.
            aSamples.add(single(aEntry.getKey(), Type.GAUGE, "Counter " + aEntry.getKey(), aEntry.getValue().getCount()));
        }

        for (Map.Entry<String, Meter> aEntry : mRegistry.getMeters().entrySet()) {
            // The _total suffix is added after sanitizing, so a meter keyed requests.rate becomes
            // requests_rate_total. Only the meter's count is exported, not its rates.
            final String aName = sanitizeMetricName(aEntry.getKey()) + "_total";
            aSamples.add(new MetricFamilySamples(aName, Type.COUNTER, "Meter " + aEntry.getKey(),
                                                 ImmutableList.of(sample(aName, aEntry.getValue().getCount()))));
        }

        for (Map.Entry<String, Histogram> aEntry : mRegistry.getHistograms().entrySet()) {
            aSamples.add(summary(aEntry.getKey(), "Histogram " + aEntry.getKey(), aEntry.getValue().getSnapshot(),
                                 aEntry.getValue().getCount(), 1.0));
        }

        for (Map.Entry<String, Timer> aEntry : mRegistry.getTimers().entrySet()) {
            // The factor turns the timer's nanosecond snapshot into seconds: 1 / 1,000,000,000, so
            // a median of 2,500,000 ns is exported as 0.0025. The count is not scaled.
            aSamples.add(summary(aEntry.getKey(), "Timer " + aEntry.getKey() + " in seconds", aEntry.getValue().getSnapshot(),
                                 aEntry.getValue().getCount(), 1.0 / TimeUnit.SECONDS.toNanos(1)));
        }

        return aSamples;
    }

    private static MetricFamilySamples single(final String theName, final Type theType, final String theHelp, final double theValue) {
        final String aName = sanitizeMetricName(theName);
        // The help text keeps the raw registry key, while the family and its sample use the
        // sanitized name.
        return new MetricFamilySamples(aName, theType, theHelp, ImmutableList.of(sample(aName, theValue)));
    }

    private static MetricFamilySamples.Sample sample(final String theName, final double theValue) {
        return new MetricFamilySamples.Sample(theName, Collections.emptyList(), Collections.emptyList(), theValue);
    }

    private static MetricFamilySamples summary(final String theName, final String theHelp, final Snapshot theSnapshot, final long theCount, final double theFactor) {
        final String aName = sanitizeMetricName(theName);
        // Each summary holds six quantile samples, from the median to the 99.9th percentile, each
        // multiplied by theFactor, plus one unscaled sample named with a _count suffix. Histograms
        // pass 1.0, so their values go out as recorded.
        final List<MetricFamilySamples.Sample> aSamples = ImmutableList.of(
                quantile(aName, "0.5", theSnapshot.getMedian() * theFactor),
                quantile(aName, "0.75", theSnapshot.get75thPercentile() * theFactor),
                quantile(aName, "0.95", theSnapshot.get95thPercentile() * theFactor),
                quantile(aName, "0.98", theSnapshot.get98thPercentile() * theFactor),
                quantile(aName, "0.99", theSnapshot.get99thPercentile() * theFactor),
                quantile(aName, "0.999", theSnapshot.get999thPercentile() * theFactor),
                sample(aName + "_count", theCount));
        return new MetricFamilySamples(aName, Type.SUMMARY, theHelp, aSamples);
    }

    private static MetricFamilySamples.Sample quantile(final String theName, final String theQuantile, final double theValue) {
        return new MetricFamilySamples.Sample(theName, QUANTILE, ImmutableList.of(theQuantile), theValue);
    }
}
