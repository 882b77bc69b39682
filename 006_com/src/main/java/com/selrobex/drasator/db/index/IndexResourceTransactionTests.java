/*
 * Supplies an index-backed IndexResourceTransaction to the shared resource transaction tests and
 * appends statements to it. createTx starts a writer on a fresh empty index and wraps it with the
 * id MARKER plus test and a reusable creator for QNP protobuf data under a strict parser config.
 * appendData adds TestUtil's statements to that transaction and returns a matching Add record.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.barc.rdf.rio.ProtobufRDFFormat;
import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.ResourceTransactionTests;
import com.selrobex.tx.api.TransactionData;
import com.google.common.base.Charsets;
import com.google.common.primitives.Bytes;

/**
 * <p>Execute some basic tests to be sure that the {@link com.selrobex.tx.api.ResourceTransaction} implementation for an index works as expected</p>
 */
public class IndexResourceTransactionTests extends ResourceTransactionTests {

	@Override
	public ResourceTransaction createTx() {
		final StreamStatementSources.StatementSourceCreator aDataCopier = StreamStatementSources.reusable(DrasatorExecutor.get(), ProtobufRDFFormat.QNP, ParserConfigs.strict("tag:drasator:api:"));
		try {
			IndexWriter aWriter = TestUtil.createEmptyIndex().openConnection().getWriter();
			// The writer is begun before the transaction is built around it, the same order the
			// logging tests use.
			aWriter.begin();
			return new ConnectableIndexRWConnectionImpl.IndexResourceTransaction(Bytes.concat(ConnectableIndexRWConnectionImpl.MARKER, "test".getBytes(Charsets.UTF_8)), aWriter, aDataCopier);
		}
		catch (IndexException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public TransactionData appendData(ResourceTransaction theTx) {
		try {
			((ConnectableIndexRWConnectionImpl.IndexResourceTransaction)theTx).add(new MemoryStatementSource(TestUtil.getDataToAdd()));
			// A second source over the same statements is built for the record instead of reusing
			// the one passed to add.
			return TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, new MemoryStatementSource(TestUtil.getDataToAdd())));
		}
		catch (DrasatorException e) {
			throw new RuntimeException(e);
		}
	}
}
