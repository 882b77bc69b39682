/*
 * Attaches two rollback listeners for transaction 5 to a listener set created without its own
 * threads; the first listener throws. The test checks that aborting transaction 5 still runs the
 * second listener. The mocked oracle reports transaction 7 as the minimum active one.
 */
package com.selrobex.mvcc.impl.oracle;

import java.util.concurrent.atomic.AtomicBoolean;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Rollback listeners run one after another on the caller's thread when no threads are started.
 */
public class TxnStateListenerSetTest {

	@Test
	public void aFailingRollbackListenerDoesNotSkipTheNext() throws Exception {
		final Txn aTxn = new TxnImpl(5, -1, Txn.State.ACTIVE, true);
		final TransactionOracle aOracle = mock(TransactionOracle.class);
		when(aOracle.minimumActiveTransaction()).thenReturn(new TxnImpl(7, -1, Txn.State.ACTIVE, true));
		final TxnStateListenerSet aSet = new TxnStateListenerSet(aOracle, false);
		final AtomicBoolean aSecondRan = new AtomicBoolean();

		aSet.attachListener(new TransactionStateListener() {
			@Override
			public Txn getAssociatedTransaction() {
				return aTxn;
			}

			@Override
			public void onRollback() {
				throw new IllegalStateException("listener failed");
			}
		});
		aSet.attachListener(new TransactionStateListener() {
			@Override
			public Txn getAssociatedTransaction() {
				return aTxn;
			}

			@Override
			public void onRollback() {
				aSecondRan.set(true);
			}
		});

		// onAbort takes the transaction id; the first listener's exception must neither escape
		// this call nor stop the second listener from running.
		aSet.onAbort(5);

		assertTrue(aSecondRan.get());
	}
}
