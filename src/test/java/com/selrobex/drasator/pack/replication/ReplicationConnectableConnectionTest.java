/*
 * Checks that a FatalException raised while a transaction joins the replication resource escapes
 * join unchanged. The test mocks an enabled Pack with a membership id, metadata naming the
 * database and a transaction whose join throws. The expected attribute on the test passes it only
 * if that exact exception type comes out.
 */
package com.selrobex.drasator.pack.replication;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.UUID;

import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.logging.TxLog;

import org.junit.Test;

/**
 * The replication resource of a node joining a database transaction.
 */
public class ReplicationConnectableConnectionTest {

	@Test(expected = FatalException.class)
	public void aFatalJoinStaysFatal() throws Exception {
		// Deep stubs let the chained getMyMembership().getId() be stubbed in one line.
		final Pack aPack = mock(Pack.class, RETURNS_DEEP_STUBS);
		when(aPack.isEnabled()).thenReturn(true);
		when(aPack.getMyMembership().getId()).thenReturn("node");
		final ConnectableMetadata aMetadata = mock(ConnectableMetadata.class);
		when(aMetadata.get(DatabaseOptions.NAME)).thenReturn("db");
		final Transaction aTx = mock(Transaction.class);
		when(aTx.getId()).thenReturn(UUID.randomUUID());
		// Any ResourceTransaction fails, so whatever resource the connection registers meets the
		// fatal error.
		doThrow(new FatalException("the log cannot be written")).when(aTx).join(any(ResourceTransaction.class));

		new ReplicationConnectableConnection(aPack, aMetadata, mock(TxLog.class)).join(aTx);
	}
}
