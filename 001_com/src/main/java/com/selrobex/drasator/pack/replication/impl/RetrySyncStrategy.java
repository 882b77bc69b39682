/*
 * Wraps another SyncStrategy so each synchronize call runs through RetryCallable under a
 * RetryPolicy. The cluster state is passed unchanged to the wrapped strategy, and the lambda
 * returns null so a void call fits a Callable.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.pack.replication.ClusterState;
import com.selrobex.drasator.pack.replication.SyncStrategy;
import com.selrobex.drasator.pack.replication.util.RetryCallable;

import org.apache.curator.RetryPolicy;
import org.apache.curator.retry.RetryNTimes;

public final class RetrySyncStrategy implements SyncStrategy {
	private final SyncStrategy mStrategy;
	private final RetryPolicy mRetryPolicy;

	public RetrySyncStrategy(final SyncStrategy theStrategy) {
		// Default policy is Curator's RetryNTimes: up to 3 retries, sleeping 1000 ms between them.
		this(theStrategy, new RetryNTimes(3,1000));
	}

	public RetrySyncStrategy(final SyncStrategy theStrategy, final RetryPolicy theRetryPolicy) {
		mStrategy = theStrategy;
		mRetryPolicy = theRetryPolicy;
	}

	@Override
	public void synchronize(final ClusterState theClusterState) throws Exception {
		new RetryCallable<>(() -> {
			mStrategy.synchronize(theClusterState);
			return null;
		}, mRetryPolicy).call();
	}
}
