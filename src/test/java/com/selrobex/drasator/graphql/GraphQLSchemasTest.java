/*
 * Reads a two-type GraphQL schema from text, then checks validating queries against it and that
 * writing it to text and reading it back keeps Person's fields.
 */
package com.selrobex.drasator.graphql;

import graphql.parser.Parser;
import graphql.schema.GraphQLSchema;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GraphQLSchemasTest {

	private static final String SCHEMA = "type Query { Person: Person }\n"
	                                     + "type Person { name: String, age: Int }";

	@Test
	public void queriesAreValidatedAgainstTheSchemaWithTheDrasatorDirectives() {
		GraphQLSchema aSchema = GraphQLSchemas.read(SCHEMA);

		// the schema text declares no @optional, yet queries may use it
		assertTrue(GraphQLSchemas.validate(aSchema, Parser.parse("{ Person { name age @optional } }")).isEmpty());
		// email is not a field of Person, so validation returns exactly one error, while the known
		// fields name and age gave none above.
		assertEquals(1, GraphQLSchemas.validate(aSchema, Parser.parse("{ Person { name email } }")).size());
	}

	@Test
	public void writtenSchemaReadsBack() {
		GraphQLSchema aSchema = GraphQLSchemas.read(GraphQLSchemas.write(GraphQLSchemas.read(SCHEMA)));

		// The read, write and read round trip keeps name and age, the two fields Person declares.
		assertEquals(2, aSchema.getObjectType("Person").getFieldDefinitions().size());
	}
}
