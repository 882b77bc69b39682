/*
 * Accounts for memory per query. One QueryMetrics holds an atomic count of bytes in use, checked
 * against the query's memory limit, plus totals of spilled and acquired bytes. Each MemoryTracker
 * from createMemoryTracker reserves bytes against the shared counter in onAcquiringMemory and
 * returns them in onMemoryReleased. It keeps its own spill and acquire counters and adds them to
 * the totals only in finish.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Memory;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryMetrics {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(QueryMetrics.class);
	
	private final AtomicLong mSpilledBytes = new AtomicLong();
	private final AtomicLong mAcquiredBytes = new AtomicLong();
	/**
	 * Shared by every tracker of this query, unlike the per-tracker counters.
	 */
	private final AtomicLong mUsingBytes = new AtomicLong();
	private final long mQueryMemoryLimit;
	private final QueryMemoryExceedsStrategy mQueryMemoryExceedsStrategy;
	
	QueryMetrics(long theQueryMemoryLimit, QueryMemoryExceedsStrategy theQueryMemoryExceedsStrategy) {
		mQueryMemoryLimit = theQueryMemoryLimit;
		mQueryMemoryExceedsStrategy = theQueryMemoryExceedsStrategy;
	}

	public long getSpilledBytes() {
		return mSpilledBytes.get();
	}

	public long getAcquiredBytes() {
		return mAcquiredBytes.get();
	}

	public interface MetricCollector {
		void finish(QueryMetrics metrics);
	}

	public interface OperationTrackingCollector extends OperationTracker, MetricCollector {
	}

	private void updateSpilledBytes(long delta) {
		mSpilledBytes.addAndGet(delta);
	}

	private void updateAcquiredBytes(long delta) {
		mAcquiredBytes.addAndGet(delta);
	}

	public MemoryTracker createMemoryTracker() {
		return new MemoryTracker();
	}

	/**
	 * mCounter and mAcquiredMemory are plain fields, and they reach the query totals only through
	 * finish.
	 */
	private final class MemoryTracker implements OperationTrackingCollector {
		private long mCounter = 0;
		private long mAcquiredMemory = 0;

		public void onSpilling(long theBytes) {
			mCounter += theBytes;
		}

		public boolean onAcquiringMemory(long theBytes) {
			// Usage is added first and rolled back if it goes over. For example, with a limit of
			// 100, usage of 80 and a request of 30, the total becomes 110 and then returns to 80.
			// SPILL_TO_DISK then returns false, and any other strategy throws.
			if(mUsingBytes.addAndGet(theBytes) > mQueryMemoryLimit) {
				onMemoryReleased(theBytes);
				LOGGER.warn("A query has reached its memory limit of {}, the value of {} is {}", Memory.readable(mQueryMemoryLimit), DatabaseOptions.QUERY_MEMORY_LIMIT.getName(), mQueryMemoryExceedsStrategy);

				if(mQueryMemoryExceedsStrategy == QueryMemoryExceedsStrategy.SPILL_TO_DISK) {
					return false;
				}
				else {
					throw new OperatorException("Query has reached its configured memory limit of "  + Memory.readable(mQueryMemoryLimit) + "." +
						" Current usage is at " + Memory.readable(mUsingBytes.get()) + ", cannot allocate another " + Memory.readable(theBytes));
				}
			}
			return true;
		}

		public void onMemoryAcquired(long theBytes) {
			mAcquiredMemory += theBytes;
		}

		public void onMemoryReleased(long theBytes) {
			mUsingBytes.addAndGet(-theBytes);
		}


		@Override
		public void finish(QueryMetrics metrics) {
			metrics.updateSpilledBytes(mCounter);
			metrics.updateAcquiredBytes(mAcquiredMemory);
		}
	}
}
