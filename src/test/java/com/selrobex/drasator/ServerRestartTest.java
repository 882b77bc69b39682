package com.selrobex.drasator;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.graphql.GraphQLSchemas;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The server stopped and started again on the same home still has the data, the statistics and the transaction log it
 * wrote.
 */
public class ServerRestartTest extends ServerTestBase {

	@Test
	public void dataOutlivesRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			ServerDatabaseTest.createFromTurtle(aAdmin, "kept");
		}
		stop();
		start();
		assertEquals(3, ServerDatabaseTest.size("kept"));
		try (Connection aConn = connect("kept")) {
			assertTrue(aConn.ask("ask { <urn:test:a> <urn:test:p> <urn:test:b> }").execute());
		}
	}

	@Test
	public void memoryDataOutlivesRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.memory("mem").create(turtle(ServerDatabaseTest.DATA));
		}
		stop();
		start();
		assertEquals(3, ServerDatabaseTest.size("mem"));
		try (AdminConnection aAdmin = admin()) {
			assertEquals(IndexOptions.IndexType.Memory, aAdmin.get("mem", IndexOptions.INDEX_TYPE));
		}
	}

	@Test
	public void statisticsOutliveRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			ServerDatabaseTest.createFromTurtle(aAdmin, "planned");
		}
		final String aQuery = "select * { ?s <urn:test:p> ?o }";
		final String aPlan;
		try (Connection aConn = connect("planned")) {
			// one triple more: the statistics stored at the creation are kept, and so are the estimates
			aConn.begin();
			aConn.update("insert data { <urn:test:x> <urn:test:p> <urn:test:y> }").execute();
			aConn.commit();
			aPlan = aConn.select(aQuery).explain();
		}
		stop();
		start();
		try (Connection aConn = connect("planned")) {
			assertEquals(aPlan, aConn.select(aQuery).explain());
		}
	}

	@Test
	public void transactionLogOutlivesRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("logged").set(DatabaseOptions.TRANSACTION_LOGGING, true).create();
		}
		insert("logged", "<urn:test:a> <urn:test:p> 1");
		stop();
		start();
		insert("logged", "<urn:test:a> <urn:test:p> 2");
		// the transaction committed before the restart and the one after it
		final AtomicInteger aDone = new AtomicInteger();
		try (AdminConnection aAdmin = admin()) {
			aAdmin.transactionLog("logged", AdminConnection.TxLogRange.builder().build(),
			                      theIn -> DiskTxLogs.read(() -> theIn, theRecord -> {
				                      if (theRecord.getType() == TxLogRecord.RecordType.Done) {
					                      aDone.incrementAndGet();
				                      }
			                      }));
		}
		assertEquals(2, aDone.get());
	}

	@Test
	public void storedQueryOutlivesRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.getStoredQueries().add(ImmutableStoredQuery.builder().name("kept").path(List.of("folder")).database("*").creator("admin")
			                                                  .description("described").reasoning(true).query("ask {}").build());
		}
		stop();
		start();
		try (AdminConnection aAdmin = admin()) {
			final StoredQuery aQuery = aAdmin.getStoredQueries().get("folder/kept");
			assertEquals("described", aQuery.getDescription());
			assertTrue(aQuery.isReasoning());
		}
	}

	@Test
	public void storedFunctionRemovedAfterRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.getStoredFunctions().load("function <urn:test:inc>(?x) { ?x + 1 }");
		}
		stop();
		start();
		// removed by its short name, and it stays removed
		try (AdminConnection aAdmin = admin()) {
			aAdmin.getStoredFunctions().remove("inc");
		}
		stop();
		start();
		try (AdminConnection aAdmin = admin()) {
			assertFalse(aAdmin.getStoredFunctions().iterator().hasNext());
		}
	}

	@Test
	public void graphQLSchemaOutlivesRestart() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			ServerDatabaseTest.createFromTurtle(aAdmin, "schemas");
		}
		try (Connection aConn = connect("schemas")) {
			aConn.as(GraphQLConnection.class).schemas().addSchema("people", GraphQLSchemas.read("type Query { Human: [Human] }\ntype Human { name: String }\n"));
		}
		stop();
		start();
		try (Connection aConn = connect("schemas")) {
			assertEquals("[people]", String.valueOf(aConn.as(GraphQLConnection.class).schemas().getSchemas()));
		}
	}

	private static void insert(final String theDb, final String theTriple) {
		try (Connection aConn = connect(theDb)) {
			aConn.begin();
			aConn.update("insert data { " + theTriple + " }").execute();
			aConn.commit();
		}
	}
}
