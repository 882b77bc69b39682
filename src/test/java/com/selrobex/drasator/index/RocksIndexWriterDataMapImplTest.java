/*
 * Checks that a removal retried after its sorters could not be made is not handed the additions'
 * updater. The index data and the manager are mocks whose sorter creation first succeeds, then
 * throws once, then succeeds again.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.index.mvcc.MvccIndexData;
import org.junit.Test;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class RocksIndexWriterDataMapImplTest {

	/**
	 * A removal retried after its sorters could not be made gets sorters of its own instead of the
	 * previous additions' updater.
	 */
	@Test
	public void retriedRemovalAfterASorterFailureGetsItsOwnUpdater() throws Exception {
		final MvccIndexData aData = mock(MvccIndexData.class);
		final IndexedCollectionManager aManager = mock(IndexedCollectionManager.class);
		when(aData.getOrders()).thenReturn(IndexStrategy.QUADS.getOrders());
		when(aData.getIndexStrategy()).thenReturn(IndexStrategy.QUADS);
		when(aData.getIndexManager()).thenReturn(aManager);
		when(aManager.createSorter(any(), any())).thenReturn(mock(ExternalSorter.class));

		final RocksIndexWriterDataMapImpl aMap = new RocksIndexWriterDataMapImpl(aData, null, CancellationPoint.forCancelCheck("test", CancelCheck.DUMMY));
		final IndexUpdater<Quad> aAdditions = aMap.createUpdater(true, false, null);

		// The stubbing is replaced here: the next createSorter call throws an IndexException, and
		// every later call returns a mock sorter.
		when(aManager.createSorter(any(), any())).thenThrow(new IndexException("no space")).thenReturn(mock(ExternalSorter.class));
		try {
			aMap.createUpdater(false, false, null);
			fail();
		}
		catch (RuntimeException e) {
			// the sorter could not be made
		}

		// The retry now gets its sorters, and the updater it returns must not be the one made for
		// the additions.
		assertNotSame(aAdditions, aMap.createUpdater(false, false, null));
	}
}
