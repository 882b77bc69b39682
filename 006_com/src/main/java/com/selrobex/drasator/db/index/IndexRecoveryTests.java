/*
 * Plugs two in-memory ConnectableIndex instances into the shared recovery test harness. Both
 * indexes are initialized before each test and closed after it. The initResource methods open one
 * read-write connection per index, each with its own DefaultTransactionManager and no-op logs, and
 * store them in r1 and r2. The joinAndApplyChanges methods enlist those connections and add
 * statements, and getChanges1 and getChanges2 describe the same additions as Add records in the
 * RDF format. The assert methods open a reader and check each expected statement for presence or
 * absence, and getRecoveryContext merges the recovery contexts of whichever connections exist.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Optionals;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.impl.DefaultTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.recovery.CompositeRecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryContext;
import com.selrobex.tx.api.logging.recovery.RecoveryTests;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;

/**
 * <p>Log recovery for changes to an {@link com.selrobex.drasator.index.Index}</p>
 */
public class IndexRecoveryTests extends RecoveryTests {

	/**
	 * The two indexes differ only in their names, test and test2, and those names reappear in the
	 * resource ids.
	 */
	private final ConnectableIndex i1 = new ConnectableIndex(DefaultConnectableMetadata.of(IndexOptions.memory("test")), TestUtil.getIndexIO(), TestUtil.createEmptyIndex());

	private final ConnectableIndex i2 = new ConnectableIndex(DefaultConnectableMetadata.of(IndexOptions.memory("test2")), TestUtil.getIndexIO(), TestUtil.createEmptyIndex());

	/**
	 * Null until initResource1 runs; getRecoveryContext skips it while null, and the assert and
	 * join methods need it set.
	 */
	private ConnectableIndexRWConnection r1;

	private ConnectableIndexRWConnection r2;
	
	/**
	 * Loaded once when the class initializes; a read failure is rethrown unchecked, so the class
	 * fails to initialize and none of its tests run.
	 */
	private static final Graph mGraph;

    static {
        try {
			mGraph = com.selrobex.common.openrdf.model.Graphs.of(new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
		}
		catch(Exception e) {
        	throw new RuntimeException(e);
		}
    }

	@Before
	public void before() throws Exception {
		i1.initialize();
		i2.initialize();
	}

	@After
	public void after() throws Exception {
		i1.close();
		i2.close();
	}

	@Override
	protected List<TransactionData> getChanges2() {
		try {
			// Parses add_data.nt again instead of reusing mGraph, so the record holds its own
			// graph with the same statements that joinAndApplyChanges2 adds.
			return Lists.newArrayList(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, new MemoryStatementSource(com.selrobex.common.openrdf.model.Graphs.of(new File(TestEnvironment.projectHome(), "test/data/add_data.nt"))))));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
        }
	}

	@Override
	public Transactional getResource1() {
		return r1;
	}

	@Override
	protected byte[] getResource1Id() {
		// The id is MARKER followed by the UTF-8 bytes of the index name, here the four bytes of
		// test, built the same way the other index tests build ids for an
		// IndexResourceTransaction.
		return Bytes.concat(ConnectableIndexRWConnectionImpl.MARKER, "test".getBytes(Charsets.UTF_8));
	}

	@Override
	public Transactional getResource2() {
		return r2;
	}

	@Override
	protected byte[] getResource2Id() {
		return Bytes.concat(ConnectableIndexRWConnectionImpl.MARKER, "test2".getBytes(Charsets.UTF_8));
	}

	@Override
	public Transactional initResource1() {
		try {
			// The connection is assigned to r1 as it is returned, so the join, assert and recovery
			// methods can reach it later.
			return r1 = i1.openConnection(ConnectionContext.of(TransactionManager.class, new DefaultTransactionManager(TxLogs.noOp())));
		}
		catch (DrasatorException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Transactional initResource2() {
		try {
			return r2 = i2.openConnection(ConnectionContext.of(TransactionManager.class, new DefaultTransactionManager(TxLogs.noOp())));
		}
		catch (DrasatorException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void joinAndApplyChanges1(Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		try {
			// The connection joins the given transaction before the statements are added, so the
			// addition is made within that transaction; any failure is rethrown unchecked.
			r1.join(theTx);

			r1.add(new MemoryStatementSource(TestUtil.getDataToAdd()));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void joinAndApplyChanges2(Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		try {
			r2.join(theTx);

			r2.add(new MemoryStatementSource(mGraph));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected List<TransactionData> getChanges1() {
		// Describes, as an Add record in the RDF format, the same statements that
		// joinAndApplyChanges1 adds to r1.
		return Lists.newArrayList(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, new MemoryStatementSource(TestUtil.getDataToAdd()))));
	}

	@Override
	public void assertResource2Changes() {
		// Opens a reader on the index connection behind r2 and checks that every statement of
		// mGraph is found; the reader is closed quietly in the finally block even when an
		// assertion fails.
		IndexReader aReader = Optionals.require(r2.as(IndexConnection.class)).getReader();
		try {
			for (Statement aStmt : mGraph) {
				Assert.assertTrue(Indexes.contains(aReader, aStmt));
			}
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	public void assertResource1Changes() {
		IndexReader aReader = Optionals.require(r1.as(IndexConnection.class)).getReader();
		try {
			for (Statement aStmt : TestUtil.getDataToAdd()) {
				Assert.assertTrue(Indexes.contains(aReader, aStmt));
			}
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	public void assertNoResource2Changes() {
		IndexReader aReader = Optionals.require(r2.as(IndexConnection.class)).getReader();
		try {
			for (Statement aStmt : mGraph) {
				// The inverse check: not one statement of mGraph may be found.
				Assert.assertFalse(Indexes.contains(aReader, aStmt));
			}
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	public void assertNoResource1Changes() {
		IndexReader aReader = Optionals.require(r1.as(IndexConnection.class)).getReader();
		try {
			for (Statement aStmt : TestUtil.getDataToAdd()) {
				Assert.assertFalse(Indexes.contains(aReader, aStmt));
			}
		}
		finally {
			IndexUtils.closeQuietly(aReader);
		}
	}

	@Override
	public RecoveryContext getRecoveryContext() {
		// Only connections opened so far contribute; with none opened, the composite wraps an
		// empty list.
		ArrayList<RecoveryContext> aList = Lists.newArrayList();
		if (r1 != null) {
			aList.add(r1.createRecoveryContext());
		}

		if (r2 != null) {
			aList.add(r2.createRecoveryContext());
		}

		return new CompositeRecoveryContext(aList);
	}
}
