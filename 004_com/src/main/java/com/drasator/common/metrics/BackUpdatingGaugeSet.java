package com.drasator.common.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.google.common.collect.ImmutableMap;
import com.selrobex.common.util.concurrent.DaemonExecutor;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gauges that read their values from one snapshot object (e.g. native statistics) that is costly
 * to get. The snapshot is reloaded in the background when a gauge is read and the snapshot is older
 * than the reload interval; a reader waits for the reload at most the timeout, and otherwise gets
 * the values of the previous snapshot (they are updated behind its back). A null snapshot gives null
 * values.
 *
 * @param <T> the type of the snapshot
 */
public final class BackUpdatingGaugeSet<T> implements MetricSet {

	private static final Logger LOGGER = LoggerFactory.getLogger(BackUpdatingGaugeSet.class);

	private final Supplier<T> mReload;

	private final long mTimeoutMillis;

	private final long mIntervalMillis;

	private final Map<String, Metric> mMetrics;

	private volatile T mSnapshot;

	// never loaded: the epoch, so that the first read reloads (now - Long.MIN_VALUE overflowed to a negative age)
	private volatile long mLoadedAt = 0L;

	private Future<T> mPending;

	private BackUpdatingGaugeSet(final Builder<T> theBuilder) {
		mReload = theBuilder.mReload;
		mTimeoutMillis = theBuilder.mTimeoutMillis;
		mIntervalMillis = theBuilder.mIntervalMillis;
		final ImmutableMap.Builder<String, Metric> aMetrics = ImmutableMap.builder();
		theBuilder.mGauges.forEach((aName, aGetter) -> aMetrics.put(aName, (Gauge<Object>) () -> {
			final T aSnapshot = snapshot();
			return aSnapshot == null ? null : aGetter.apply(aSnapshot);
		}));
		mMetrics = aMetrics.build();
	}

	@Override
	public Map<String, Metric> getMetrics() {
		return mMetrics;
	}

	/**
	 * The current snapshot, reloaded first if it is out of date and the reload ends in time
	 */
	private T snapshot() {
		final Future<T> aPending;
		synchronized (this) {
			if (mPending == null && System.currentTimeMillis() - mLoadedAt >= mIntervalMillis) {
				mPending = DaemonExecutor.get().submit(mReload::get);
			}
			aPending = mPending;
		}
		if (aPending != null) {
			try {
				final T aLoaded = aPending.get(mTimeoutMillis, TimeUnit.MILLISECONDS);
				synchronized (this) {
					if (mPending == aPending) {
						mSnapshot = aLoaded;
						mLoadedAt = System.currentTimeMillis();
						mPending = null;
					}
				}
			}
			catch (TimeoutException e) {
				// the previous values stay until the reload ends
			}
			catch (ExecutionException e) {
				LOGGER.debug("Reloading the gauge values failed", e.getCause());
				synchronized (this) {
					if (mPending == aPending) {
						mPending = null;
						mLoadedAt = System.currentTimeMillis();
					}
				}
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return mSnapshot;
	}

	/**
	 * Builds a {@link BackUpdatingGaugeSet}: by default a 1 second timeout and reload interval
	 */
	public static final class Builder<T> {
		private Supplier<T> mReload = () -> null;

		private long mTimeoutMillis = 1000;

		private long mIntervalMillis = 1000;

		private final Map<String, Function<? super T, ?>> mGauges = new java.util.LinkedHashMap<>();

		/**
		 * How to get a new snapshot (it may give null)
		 */
		public Builder<T> reloadWith(final Supplier<T> theReload) {
			mReload = theReload;
			return this;
		}

		/**
		 * How long a reader waits for a reload
		 */
		public Builder<T> setTimeout(final long theTimeout, final TimeUnit theUnit) {
			mTimeoutMillis = theUnit.toMillis(theTimeout);
			return this;
		}

		/**
		 * How long a snapshot is used before it is reloaded
		 */
		public Builder<T> setReloadInterval(final long theInterval, final TimeUnit theUnit) {
			mIntervalMillis = theUnit.toMillis(theInterval);
			return this;
		}

		/**
		 * A gauge of the given name whose value the function takes from the snapshot
		 */
		public Builder<T> addGauge(final String theName, final Function<? super T, ?> theGetter) {
			mGauges.put(theName, theGetter);
			return this;
		}

		public BackUpdatingGaugeSet<T> build() {
			return new BackUpdatingGaugeSet<>(this);
		}
	}
}
