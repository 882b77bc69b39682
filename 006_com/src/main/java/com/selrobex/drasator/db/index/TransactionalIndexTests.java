/*
 * Plugs an in-memory index connection into the inherited transactional tests. createObj builds and
 * initializes a fresh index, then opens a read-write connection whose context carries a
 * transaction manager. applyChanges adds the test statements through that connection. Each verify
 * hook opens a reader on the same connection and checks every one of those statements, requiring
 * it to be present after the changes or absent after a rollback.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Optionals;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionalTests;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;

import org.junit.Assert;
import org.openrdf.model.Statement;

public class TransactionalIndexTests extends TransactionalTests<ConnectableIndexRWConnection> {
	@Override
	protected ConnectableIndexRWConnection createObj() {
		try {
			// The nanoTime suffix gives each created index its own memory name, so separate calls
			// get distinct names.
			ConnectableIndex aIndex = new ConnectableIndex(DefaultConnectableMetadata.of(IndexOptions.memory("test" + System.nanoTime())),
			                                               TestUtil.getIndexIO(),
			                                               TestUtil.createEmptyIndex());
			aIndex.initialize();
			return aIndex.openConnection(ConnectionContext.of(TransactionManager.class, new DefaultTransactionManager(TxLogs.noOp())));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void applyChanges(final ConnectableIndexRWConnection theObject) {
		try {
			theObject.add(new MemoryStatementSource(TestUtil.getDataToAdd()));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void verifyChanges(final ConnectableIndexRWConnection theObject) {
		IndexReader aReader = ((IndexConnection) Optionals.require(theObject.as(IndexConnection.class))).getReader();
		try {
			for (Statement s : TestUtil.getDataToAdd()) {
				Assert.assertTrue(Indexes.contains(aReader, s));
			}
		}
		finally {
			// Closing the reader in finally releases it even when an assertion fails partway
			// through the loop.
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	protected void verifyRollback(final ConnectableIndexRWConnection theObject) {
		IndexReader aReader = ((IndexConnection) Optionals.require(theObject.as(IndexConnection.class))).getReader();
		try {
			for (Statement s : TestUtil.getDataToAdd()) {
				Assert.assertTrue(!Indexes.contains(aReader, s));
			}
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	protected void verifyRollbackFailure(final ConnectableIndexRWConnection theObject) {
		// A rollback that fails is held to the same outcome as a successful one: none of the added
		// statements may be visible.
		verifyRollback(theObject);
	}
}
