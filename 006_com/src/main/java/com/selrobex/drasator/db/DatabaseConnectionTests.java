/*
 * Runs the inherited ConnectableConnectionTests against connections opened from a Database. A new
 * in-memory, searchable database is created before each test and closed after it, so no state
 * carries over from one test to the next.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DatabaseConnectionTests extends ConnectableConnectionTests {

	private Database mDb;
	
	@Before
	public void before() throws Exception {
		// The database is created from the "mem" argument, metadata with SEARCHABLE set to true,
		// an empty index and a true flag.
		mDb = TestUtil.createDatabase("mem", Metadata.create()
		                                             .set(DatabaseOptions.SEARCHABLE, true),
		                              TestUtil.createEmptyIndex(),
		                              true);
	}

	@After
	public void after() throws Exception {
		mDb.close();
	}

	@Override
	public ConnectableConnection openConnection() throws Exception {
		// The context carries only the reasoning type QL.
		return mDb.openConnection((ConnectionContext.of(ReasoningType.class, ReasoningType.QL)));
	}

	@Override
	@Test
	public void testAsYourself() throws Exception {
		ConnectableConnection aConn = openConnection();
		try {
			Assert.assertTrue(aConn.as(DatabaseConnection.class).orNull() != null);
		} finally {
			aConn.close();
		}
	}
}
