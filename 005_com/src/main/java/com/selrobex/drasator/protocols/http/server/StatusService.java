package com.selrobex.drasator.protocols.http.server;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.HttpService;
import com.selrobex.common.util.ThreadDump;
import com.selrobex.drasator.metrics.MetricOptions;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.StatusCodes;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Answers a GET at the path it is mounted on with the metrics of a registry that its filter keeps, as one JSON object keyed by
 * metric name: a gauge as {@code {"value": v}}, a counter as {@code {"count": n}}, meters, histograms and timers as objects of
 * their figures (the form the HTTP client's status calls read).
 */
public final class StatusService implements HttpService {

	/**
	 * Which metrics a request gets.
	 */
	@FunctionalInterface
	public interface MetricFilter {
		boolean matches(HttpServerExchange theExchange, String theName, Metric theMetric);
	}

	/**
	 * Whether a request may read the status; it may also fail with the error the server answers with.
	 */
	@FunctionalInterface
	public interface AccessCheck {
		boolean test(HttpServerExchange theExchange) throws Exception;
	}

	private final MetricRegistry mRegistry;

	private final MetricFilter mFilter;

	private final AccessCheck mAccess;

	public StatusService(final MetricRegistry theRegistry, final MetricFilter theFilter, final AccessCheck theAccess) {
		mRegistry = theRegistry;
		mFilter = theFilter;
		mAccess = theAccess;
	}

	@Nonnull
	@Override
	public String name() {
		return "Status";
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public void status(final HttpServerExchange theExchange) throws Exception {
		if (!mAccess.test(theExchange)) {
			HttpServerExchanges.Responses.sendStatusMessage(theExchange, StatusCodes.FORBIDDEN, "The status may not be read");
			return;
		}

		final JsonObject aResult = new JsonObject();
		for (Map.Entry<String, Metric> aEntry : mRegistry.getMetrics().entrySet()) {
			if (mFilter.matches(theExchange, aEntry.getKey(), aEntry.getValue())) {
				aResult.add(aEntry.getKey(), toJson(aEntry.getValue()));
			}
		}
		// the thread dump that the client's threads option asks for (with the locks if locks is set), as a gauge
		if (Boolean.parseBoolean(HttpServerExchanges.Requests.parameter(theExchange, MetricOptions.THREADS.getName()).orElse("false"))) {
			final boolean aLocks = Boolean.parseBoolean(HttpServerExchanges.Requests.parameter(theExchange, MetricOptions.LOCKS.getName()).orElse("false"));
			aResult.add(MetricsNaming.JVM.THREADS, toJson((Gauge<String>) () -> ThreadDump.defaultDump(aLocks)));
		}

		HttpServerExchanges.Responses.writeJSON(theExchange, aResult);
	}

	static JsonObject toJson(final Metric theMetric) {
		final JsonObject aObj = new JsonObject();
		if (theMetric instanceof Gauge) {
			aObj.add("value", value(((Gauge<?>) theMetric).getValue()));
		}
		else if (theMetric instanceof Counter) {
			aObj.addProperty("count", ((Counter) theMetric).getCount());
		}
		else {
			if (theMetric instanceof Metered) {
				final Metered aMetered = (Metered) theMetric;
				aObj.addProperty("count", aMetered.getCount());
				aObj.add("m1_rate", value(aMetered.getOneMinuteRate()));
				aObj.add("m5_rate", value(aMetered.getFiveMinuteRate()));
				aObj.add("m15_rate", value(aMetered.getFifteenMinuteRate()));
				aObj.add("mean_rate", value(aMetered.getMeanRate()));
			}
			if (theMetric instanceof Histogram || theMetric instanceof Timer) {
				final Snapshot aSnapshot = theMetric instanceof Histogram ? ((Histogram) theMetric).getSnapshot() : ((Timer) theMetric).getSnapshot();
				if (theMetric instanceof Histogram) {
					aObj.addProperty("count", ((Histogram) theMetric).getCount());
				}
				aObj.add("min", value(duration(theMetric, aSnapshot.getMin())));
				aObj.add("max", value(duration(theMetric, aSnapshot.getMax())));
				aObj.add("mean", value(duration(theMetric, aSnapshot.getMean())));
				aObj.add("stddev", value(duration(theMetric, aSnapshot.getStdDev())));
				aObj.add("p50", value(duration(theMetric, aSnapshot.getMedian())));
				aObj.add("p75", value(duration(theMetric, aSnapshot.get75thPercentile())));
				aObj.add("p95", value(duration(theMetric, aSnapshot.get95thPercentile())));
				aObj.add("p99", value(duration(theMetric, aSnapshot.get99thPercentile())));
			}
		}
		return aObj;
	}

	/**
	 * A timer's figures in seconds, as the kernel's own status map gives them (its snapshot is in nanoseconds); a histogram's
	 * as they are.
	 */
	private static Number duration(final Metric theMetric, final Number theValue) {
		return theMetric instanceof Timer ? theValue.doubleValue() / TimeUnit.SECONDS.toNanos(1) : theValue;
	}

	/**
	 * NaN and infinities, which JSON numbers cannot hold, are written as strings ("NaN"), which the client reads back.
	 */
	private static JsonElement value(final Object theValue) {
		if (theValue == null) {
			return JsonNull.INSTANCE;
		}
		if (theValue instanceof Number) {
			final double aDouble = ((Number) theValue).doubleValue();
			return Double.isNaN(aDouble) || Double.isInfinite(aDouble) ? new JsonPrimitive(String.valueOf(aDouble)) : new JsonPrimitive((Number) theValue);
		}
		if (theValue instanceof Boolean) {
			return new JsonPrimitive((Boolean) theValue);
		}
		return new JsonPrimitive(String.valueOf(theValue));
	}
}
