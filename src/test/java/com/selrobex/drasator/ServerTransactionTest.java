/*
 * Runs transactions against the running server through the client Connection: changes are made
 * between begin and commit or rollback, then read back with ASK queries. Each test has its own
 * database, made once in the class setup, so the tests' data never mix.
 */
package com.selrobex.drasator;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Transactions on the running server, through the HTTP client: add and remove, rollback, isolation, size.
 */
public class ServerTransactionTest extends ServerTestBase {

	/**
	 * S and P must stay in step with the IRIs written into the query text of has.
	 */
	private static final IRI S = Values.iri("urn:test:s");

	private static final IRI P = Values.iri("urn:test:p");

	@BeforeClass
	public static void createDatabases() {
		try (AdminConnection aAdmin = admin()) {
			// One database per test; each name must match the one its test connects to.
			for (String aDb : new String[] { "addRemove", "rollback", "isolation", "size" }) {
				aAdmin.newDatabase(aDb).create();
			}
		}
	}

	/**
	 * Only the object varies; subject and predicate are fixed in the text to those of S and P.
	 */
	private static boolean has(final Connection theConn, final IRI theObject) {
		return theConn.ask("ask { <urn:test:s> <urn:test:p> <" + theObject + "> }").execute();
	}

	@Test
	public void addAndRemove() {
		try (Connection aConn = connect("addRemove")) {
			aConn.begin();
			aConn.add().statement(S, P, Values.iri("urn:test:o1")).statement(S, P, Values.iri("urn:test:o2"));
			aConn.commit();
			assertTrue(has(aConn, Values.iri("urn:test:o1")));

			aConn.begin();
			aConn.remove().statements(S, P, Values.iri("urn:test:o1"));
			aConn.commit();
			assertFalse(has(aConn, Values.iri("urn:test:o1")));
			assertTrue(has(aConn, Values.iri("urn:test:o2")));
		}
	}

	@Test
	public void rolledBackDataIsNotSeen() {
		try (Connection aConn = connect("rollback")) {
			aConn.begin();
			aConn.add().statement(S, P, Values.iri("urn:test:gone"));
			aConn.rollback();
			assertFalse(has(aConn, Values.iri("urn:test:gone")));
		}
	}

	@Test
	public void uncommittedChangesAreNotSeenByAnother() {
		try (Connection aWriter = connect("isolation");
		     Connection aReader = connect("isolation")) {
			aWriter.begin();
			aWriter.add().statement(S, P, Values.iri("urn:test:pending"));
			// The writer sees its own change before commit.
			assertTrue(has(aWriter, Values.iri("urn:test:pending")));

			// In its own transaction the reader does not see the writer's uncommitted add.
			aReader.begin();
			assertFalse(has(aReader, Values.iri("urn:test:pending")));
			aReader.rollback();

			aWriter.commit();
			// Once committed, the same reader, now outside a transaction, sees it.
			assertTrue(has(aReader, Values.iri("urn:test:pending")));
		}
	}

	@Test
	public void sizeCounts() {
		// With exactSize(true), size() is expected to be the exact count, which the assertions
		// below rely on.
		try (Connection aConn = configuration("size").exactSize(true).connect()) {
			aConn.begin();
			for (int i = 0; i < 5; i++) {
				// Five distinct literal objects, 0 to 4, give five statements; removing literal 0
				// below leaves 4.
				aConn.add().statement(S, P, Values.literal(i));
			}
			aConn.commit();
			assertEquals(5, aConn.size());

			aConn.begin();
			aConn.remove().statements(S, P, Values.literal(0));
			aConn.commit();
			assertEquals(4, aConn.size());
		}
	}
}
