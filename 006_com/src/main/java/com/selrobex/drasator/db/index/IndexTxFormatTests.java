/*
 * Supplies the inherited transaction-data tests with a sample payload and a way to compare two
 * payloads. The payload is an add change over statements read from a test N-Triples file and
 * tagged with the RDF transaction format. Equality checks the format first, then the graph built
 * from each side's statements.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Change;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataTests;

import java.io.File;

import org.junit.Assert;

public class IndexTxFormatTests extends TransactionDataTests {

	@Override
	public TransactionData createData() {
		try {
			// Checked exceptions from reading the file are rethrown unchecked because the
			// overridden method declares none.
			return TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add,
				new MemoryStatementSource(Graphs.of(new File(TestEnvironment.projectHome(), "test/data/add_data.nt")))));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void assertTransactionDataEquals(final String theMsg, final TransactionData theData,
	                                           final TransactionData theOtherData) {

		Assert.assertEquals(theMsg, theData.getFormat(), theOtherData.getFormat());

		try {
			// The casts assume both payloads hold a Change wrapping a StatementSource, and the
			// graphs are compared rather than the sources themselves.
			Assert.assertEquals(theMsg,
			                    StatementSources.toGraph((StatementSource) ((Change) theData.getData()).getChange()),
			                    StatementSources.toGraph((StatementSource) ((Change) theOtherData.getData()).getChange()));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
