/*
 * Checks that a database's sync summary reports the action that started last, here a successful
 * SYNC after a failed SYNC_FULL. Start time, end time and success all come from that one action.
 */
package com.selrobex.drasator.pack.replication.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.selrobex.drasator.pack.replication.SyncStrategy.SyncAction;
import org.junit.Test;

public class SystemSyncMetricsTest {

	@Test
	public void aDatabaseSummaryDescribesItsLatestSync() {
		// a full sync long ago that failed, a sync just now that succeeded
		final SystemSyncMetrics.DbSyncMetrics aMetrics = new SystemSyncMetrics.DbSyncMetrics(ImmutableMap.of(
			SyncAction.SYNC_FULL, new SystemSyncMetrics.ActionMetrics(1000, 2000, false, 1, 1),
			SyncAction.SYNC, new SystemSyncMetrics.ActionMetrics(5000, 6000, true, 1, 0)));

		// SYNC wins by its later start, 5000 against 1000, though SYNC_FULL is listed first.
		assertEquals(SyncAction.SYNC, aMetrics.getLastActionType());
		assertEquals(5000, aMetrics.getLastSyncStartTime());
		assertEquals(6000, aMetrics.getLastSyncEndTime());
		// The success flag comes from the latest action, not from the earlier failed full sync.
		assertTrue(aMetrics.isLastSyncSuccess());
	}
}
