/*
 * Checks that committing an index connection closes a statement source it was given. The test
 * initializes an index, opens a read-write connection backed by a singleton transaction manager
 * with no-op logs, and begins a transaction. It then adds a source that yields no statements but
 * records its own closing, commits, and checks the flag. The flag is read only after commit, so
 * the test passes whether the source closes during add or during commit.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.ConnectableTests;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.impl.SingletonTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;

import java.io.IOException;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;

/**
 * <p>Tests for a {@link ConnectableIndex}</p>
 */
public class ConnectableIndexTests extends ConnectableTests {

	@Override
	public ConnectableIndex createConnectable() {
		return new ConnectableIndex(DefaultConnectableMetadata.of(IndexOptions.memory("test")), TestUtil.getIndexIO(), TestUtil.createEmptyIndex());
	}

	@Test
	public void testCleanUpData() throws Exception {
		final ConnectableIndex aIndex = createConnectable();

		aIndex.initialize();

		// A mutable holder is needed because the anonymous source can capture only effectively
		// final locals.
		final AtomicBoolean aClosed = new AtomicBoolean(false);
		final ConnectableIndexRWConnection aConn = aIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp())));

		aConn.begin();

		// The source is empty, since hasNext is false and next throws NoSuchElementException, so
		// only its closing matters to the test.
		aConn.add(new AbstractStatementSource() {
			@Override
			public <E extends Exception> StatementIteration<E> iteration() throws IOException {
				return new StatementIteration<E>() {
					@Override
					public Iterable<Namespace> namespaces() throws E {
						return Collections.emptyList();
					}

					@Override
					public Statement next() throws E {
						throw new NoSuchElementException();
					}

					@Override
					public boolean hasNext() throws E {
						return false;
					}

					@Override
					public void close() throws E {

					}
				};
			}

			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					aClosed.set(true);
				}
			}
		});
		aConn.commit();

		Assert.assertTrue("StatementSource should be closed", aClosed.get());
	}
}
