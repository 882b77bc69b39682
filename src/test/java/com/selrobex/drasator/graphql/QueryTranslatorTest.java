/*
 * Translates GraphQL queries to SPARQL with the default namespaces, checking the triple patterns
 * produced and that spreading an undefined fragment fails.
 */
package com.selrobex.drasator.graphql;

import com.drasator.stark.Namespaces;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class QueryTranslatorTest {

	@Test
	public void typesAndFieldsBecomeTriplePatterns() {
		// Variables number in order of appearance: Human's node is ?0, its name ?1, the friend ?2
		// and the friend's name ?3.
		final String aQuery = new QueryTranslator("{ Human { name friend { name } } }", Namespaces.DEFAULT, new GraphQLExecutionContext()).getQuery();

		assertTrue(aQuery, aQuery.contains("?0 rdf:type :Human ."));
		assertTrue(aQuery, aQuery.contains("?0 :name ?1 ."));
		assertTrue(aQuery, aQuery.contains("?0 :friend ?2 ."));
		assertTrue(aQuery, aQuery.contains("?2 :name ?3 ."));
	}

	@Test(expected = GraphQLWrappedException.class)
	public void anUndefinedFragmentIsAGraphQLError() {
		new QueryTranslator("{ Human { ...Missing } }", Namespaces.DEFAULT, new GraphQLExecutionContext()).getQuery();
	}
}
