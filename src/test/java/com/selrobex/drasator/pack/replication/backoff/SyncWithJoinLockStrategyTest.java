package com.selrobex.drasator.pack.replication.backoff;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.selrobex.drasator.pack.replication.util.DistributedLock;
import org.junit.Test;

/**
 * How the join lock strategies hold and release the cluster join lock.
 */
public class SyncWithJoinLockStrategyTest {

	/**
	 * Joining under the lock and then unlocking releases the join lock for the other nodes.
	 */
	@Test
	public void alwaysLockReleasesTheJoinLock() throws Throwable {
		DistributedLock aLock = mock(DistributedLock.class);
		when(aLock.tryLock(anyLong(), any())).thenReturn(true);
		SyncWithJoinLockStrategyBase aStrategy = new SyncWithJoinLockStrategyAlwaysLock(SyncWithJoinLockStrategyId.ALWAYS_JOIN_UNDER_LOCK, "node", null, null);

		aStrategy.lock(aLock, null, 1000);
		aStrategy.unlock();

		verify(aLock).unlock();
	}
}
