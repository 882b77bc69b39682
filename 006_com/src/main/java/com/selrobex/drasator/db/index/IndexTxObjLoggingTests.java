/*
 * Feeds an index resource transaction into the shared logging tests. getTransactionChanges returns
 * the records those tests expect, an Add followed by a Remove of the statements in add_data.nt.
 * joinAndApplyChanges builds a transaction on a fresh empty index with a begun writer and a
 * reusable QNP protobuf creator. It joins the transaction to the given one, applies the same add
 * and remove in that order, and returns it.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.base.Change;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.ResourceTransactionLoggingTests;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.io.File;
import java.util.Collection;
import java.util.UUID;

import org.openrdf.model.Graph;

/**
 * <p>Execute tests to verify log recovery for index tx</p>
 */
public class IndexTxObjLoggingTests extends ResourceTransactionLoggingTests {

	@Override
	protected Collection<TransactionData> getTransactionChanges() {
		try {
			final Graph aGraph = com.selrobex.common.openrdf.model.Graphs.of(new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
			// The record order, Add then Remove of the same graph, matches the order of the calls
			// made in joinAndApplyChanges.
			return Lists.newArrayList(TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, new MemoryStatementSource(aGraph))),
									  TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Remove, new MemoryStatementSource(aGraph))));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected ResourceTransaction joinAndApplyChanges(Transaction theTx) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException {
		StreamStatementSources.StatementSourceCreator aCreator = StreamStatementSources.reusable(DrasatorExecutor.get(), ProtobufRDFFormat.QNP, ParserConfigs.strict("tag:drasator:api:"));
		try {
			Graph aGraph = Graphs.of(new File(TestEnvironment.projectHome(), "test/data/add_data.nt"));
			IndexWriter aWriter = TestUtil.createEmptyIndex().openConnection().getWriter();
			aWriter.begin();
			// The random UUID suffix gives each call its own id, for example MARKER followed by
			// the bytes of test and a 36-character UUID string.
			ConnectableIndexRWConnectionImpl.IndexResourceTransaction aTx = new ConnectableIndexRWConnectionImpl.IndexResourceTransaction(Bytes.concat(ConnectableIndexRWConnectionImpl.MARKER, ("test" + UUID.randomUUID()).getBytes(Charsets.UTF_8)), aWriter, aCreator);

			// Joining comes before the add and the remove, so both changes are made within the
			// given transaction.
			theTx.join(aTx);

			aTx.add(new MemoryStatementSource(aGraph));
			aTx.remove(new MemoryStatementSource(aGraph));
			return aTx;
		}
		catch (Exception e) {
			// Any failure, from reading the file to joining, is rethrown unchecked because the
			// overridden signature declares only transaction exceptions.
			throw new RuntimeException(e);
		}
	}
}
