/*
 * Wraps another Undertow handler and times its requests. Each request raises a per-port in-flight
 * counter before it is delegated. A listener that runs when the exchange completes lowers the
 * counter again and records the elapsed milliseconds into a histogram. Both metrics sit in a
 * private MetricSet whose names include the port. They are registered into a MetricRegistry at
 * construction, and dispose removes those same names, so each port should be used only once per
 * registry.
 */
package com.drasator.http.server.undertow.handlers;

import com.codahale.metrics.Counter;
import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.SharedMetricRegistries;
import com.selrobex.common.base.Disposable;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class MonitoringHttpHandler implements HttpHandler, Disposable {

  private final HttpHandler mHandler;
  private final HttpMetrics mMetrics;
  private final MetricRegistry mMetricRegistry;

  /**
   * Registers the metrics in the shared registry named "Drasator", so every handler built this way
   * reports to the same place.
   */
  public MonitoringHttpHandler(final int thePort, final HttpHandler theHandler) {
    this(thePort, theHandler, SharedMetricRegistries.getOrCreate("Drasator"));
  }

  public MonitoringHttpHandler(final int thePort,
                               final HttpHandler theHandler,
                               final MetricRegistry theMetricsRegistry) {
    mHandler = theHandler;
    mMetrics = new HttpMetrics(thePort);
    theMetricsRegistry.registerAll(mMetrics);
    mMetricRegistry = theMetricsRegistry;
  }

  @Override
  public void handleRequest(HttpServerExchange theExchange) throws Exception {
    // The counter goes up here and comes down only in the completion listener, so it counts
    // exchanges that have not finished yet, not calls that are still inside this method.
    mMetrics.currentRequests().inc();
      final Stopwatch aStopwatch = Stopwatch.createStarted();

      // record the request time once the exchange has completed
      theExchange.addExchangeCompleteListener((exchange1, nextListener) -> {
        aStopwatch.stop();
        reportMetrics(aStopwatch);
        // Passes control to the next completion listener; without it, later listeners on the
        // exchange would not run.
        nextListener.proceed();
      });

    // The listener is attached before delegating, so an exchange that completes inside the
    // delegate is still timed and counted down.
    mHandler.handleRequest(theExchange);
  }

  @Override
  public void dispose() {
    // Removes by the exact names HttpMetrics built, so other metrics in a shared registry are left
    // alone.
    mMetrics.getMetrics().keySet().forEach(mMetricRegistry::remove);
  }

  private void reportMetrics(Stopwatch theRequestTimer) {
    mMetrics.currentRequests().dec();
    // The elapsed time is truncated to whole milliseconds, so a 1.8 ms request is recorded as 1.
    mMetrics.requestTimer().update(theRequestTimer.elapsed(TimeUnit.MILLISECONDS));
  }

  private static final class HttpMetrics implements MetricSet {

    /**
     * The port fills %s; port 8080 gives "com.drasator.http.server-8080.currentRequests".
     */
    private static final String KEY_CURRENT_REQUESTS = "com.drasator.http.server-%s.currentRequests";
    private static final String KEY_REQUESTS = "com.drasator.http.server-%s.avgRequestTime";

    private final Counter mCurrentRequests = new Counter();
    /**
     * The metric is stored under the avgRequestTime key but holds the full distribution of request
     * times. The decaying reservoir weights recent samples more heavily.
     */
    private final Histogram mRequestTimes = new Histogram(new ExponentiallyDecayingReservoir());
    private final ImmutableMap<String, Metric> mMetrics;

    public HttpMetrics(int thePort) {
      mMetrics = ImmutableMap.of(
        String.format(KEY_CURRENT_REQUESTS, thePort), mCurrentRequests,
        String.format(KEY_REQUESTS, thePort), mRequestTimes
      );
    }

    Counter currentRequests() {
      return mCurrentRequests;
    }

    Histogram requestTimer() {
      return mRequestTimes;
    }

    @Override
    public Map<String, Metric> getMetrics() {
      return mMetrics;
    }
  }
}
