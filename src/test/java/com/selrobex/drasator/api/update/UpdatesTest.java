package com.selrobex.drasator.api.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.junit.Test;

public class UpdatesTest {

	private static final IRI S = Values.iri("http://example.org/s");
	private static final IRI P = Values.iri("http://example.org/p");
	private static final IRI G1 = Values.iri("http://example.org/g1");
	private static final IRI G2 = Values.iri("http://example.org/g2");

	/**
	 * An operation's statements go to each of its named graphs: the SPARQL form has one GRAPH block per graph, and
	 * removals follow as DELETE DATA.
	 */
	@Test
	public void sparqlWritesOneGraphBlockPerNamedGraph() {
		final String aSPARQL = Updates.toSPARQL(Updates.newSequence(
			Updates.add(ImmutableList.of(Values.statement(S, P, Values.literal("a"))), ImmutableSet.of(G1, G2)),
			Updates.remove(Values.statement(S, P, Values.literal("b")))), Collections.emptyList());

		final int aInsert = aSPARQL.indexOf("INSERT DATA {");
		final int aDelete = aSPARQL.indexOf("DELETE DATA {");
		assertTrue(aSPARQL, aInsert >= 0 && aDelete > aInsert);
		assertTrue(aSPARQL, aSPARQL.indexOf("GRAPH <http://example.org/g1> {") > aInsert);
		assertTrue(aSPARQL, aSPARQL.indexOf("GRAPH <http://example.org/g2> {") > aInsert);
		assertEquals(aSPARQL, 2, aSPARQL.split("\"a\"", -1).length - 1);
		assertTrue(aSPARQL, aSPARQL.indexOf("\"b\"") > aDelete);
		assertFalse(aSPARQL, aSPARQL.substring(aDelete).contains("GRAPH"));
	}

	/**
	 * A variable (an IRI in the variable namespace) is a parameter of the operation until it is bound; bound, the
	 * statements carry the value in its place.
	 */
	@Test
	public void boundParameterReplacesTheVariable() {
		final IRI aVar = Values.iri(Updates.VARIABLE_NAMESPACE + "x");
		final UpdateOperation aOp = Updates.add(Values.statement(aVar, P, Values.literal("a")));
		assertEquals(ImmutableSet.of(aVar), aOp.getUnboundParameters());

		aOp.parameter(aVar, S);

		assertTrue(aOp.getUnboundParameters().isEmpty());
		final Statement aStmt = aOp.getStatements().iterator().next();
		assertEquals(S, aStmt.subject());
	}

	/**
	 * A variable may also stand as a literal in the object position; bound, the statements carry the value there.
	 */
	@Test
	public void boundLiteralParameterReplacesTheObject() {
		final UpdateOperation aOp = Updates.add(Values.statement(S, P, Values.literal(Updates.VARIABLE_NAMESPACE + "y")));

		aOp.parameter(Values.literal(Updates.VARIABLE_NAMESPACE + "y"), Values.literal("b"));

		assertEquals(Values.literal("b"), aOp.getStatements().iterator().next().object());
	}

	/**
	 * A bound parameter in a statement with its own graph leaves the statement in that graph.
	 */
	@Test
	public void boundParameterKeepsTheGraph() {
		final IRI aVar = Values.iri(Updates.VARIABLE_NAMESPACE + "x");
		final UpdateOperation aOp = Updates.add(Values.statement(aVar, P, Values.literal("a"), G1));

		aOp.parameter(aVar, S);

		assertEquals(G1, aOp.getStatements().iterator().next().context());
	}
}
