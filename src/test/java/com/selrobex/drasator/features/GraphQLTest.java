/*
 * Tests the GraphQL commands of the client, run in process through the base class helpers, against
 * two databases loaded with the same Turtle data. "graphql" serves the query tests and gets
 * schemas added by them. "graphqlSchemas" serves the schema list, add and remove checks and the
 * data graphs option. The databases are shared by all tests of the class, so a schema or option
 * one test sets stays for the others. JSON output is compacted before comparison so that layout
 * does not matter.
 */
package com.selrobex.drasator.features;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.graphql.GraphQLConnection;

import graphql.ExecutionResult;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * GraphQL: {@code drasator graphql execute} with and without a named schema and with variables, {@code explain},
 * {@code schema} list, show, add, remove and clear, and a schema made by {@code data model --output GraphQL}.
 */
public class GraphQLTest extends FeaturesTestBase {

	/**
	 * Human is declared as an OWL class and name has domain Human, while Droid is not declared.
	 * r2d2's mass, 3000000000, is past the 32-bit int maximum of 2147483647, and Leia's home is an
	 * absolute IRI.
	 */
	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n" +
	                                   "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n" +
	                                   "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n" +
	                                   ":Human a owl:Class .\n" +
	                                   ":name a owl:DatatypeProperty ; rdfs:domain :Human ; rdfs:range xsd:string .\n" +
	                                   ":luke a :Human ; :name \"Luke\" ; :height 172 ; :friend :leia, :r2d2 .\n" +
	                                   ":leia a :Human ; :name \"Leia\" ; :height 150 ; :home <http://api.drasator.com/alderaan> .\n" +
	                                   ":r2d2 a :Droid ; :name \"R2-D2\" ; :mass 3000000000 ; :price 1.5 .\n";

	/**
	 * Human takes only a name argument, so a height argument is rejected under this schema. home
	 * is a non-null list of non-null IDs.
	 */
	private static final String SCHEMA = "type Query { Human(name: String): [Human] }\n" +
	                                      "type Human { name: String height: Int home: [ID!]! }\n";

	/**
	 * Runs once before any test of the class, creating both databases from the same data file
	 * through the admin client.
	 */
	@BeforeClass
	public static void createDatabases() throws Exception {
		drasatorAdmin("db", "create", "-n", "graphql", "--", file("data.ttl", DATA).toString());
		drasatorAdmin("db", "create", "-n", "graphqlSchemas", "--", file("data.ttl", DATA).toString());
	}

	/**
	 * Every whitespace character is removed, inside string values too, which is harmless here
	 * because no expected value holds a space.
	 */
	private static String compact(final String theJson) {
		return theJson.replaceAll("\\s", "");
	}

	@Test
	public void execute() throws Exception {
		// Ordered by name ascending, Leia comes before Luke, and r2d2 is absent because he is not
		// a Human.
		assertEquals("{\"data\":[{\"name\":\"Leia\"},{\"name\":\"Luke\"}]}",
		             compact(drasator("graphql", "execute", db("graphql"), "{ Human(orderBy: name) { name } }")));
		// ordered on a field of a fragment spread in the selection set
		assertEquals("{\"data\":[{\"name\":\"Luke\"},{\"name\":\"Leia\"}]}",
		             compact(drasator("graphql", "execute", db("graphql"), "{ Human(orderBy: {field: name, desc: true}) { ...F } } fragment F on Human { name }")));
		// the default command of the group, the query read from a file
		assertEquals("{\"data\":[{\"name\":\"Luke\",\"height\":172}]}",
		             compact(drasator("graphql", db("graphql"), file("q.graphql", "{ Human(name: \"Luke\") { name height } }").toString())));
	}

	@Test
	public void resultObjects() throws Exception {
		// fields in the order selected, a bound field under its alias
		assertEquals("{\"data\":[{\"n\":\"Luke\",\"h\":172,\"twice\":344}]}",
		             compact(drasator("graphql", "execute", db("graphql"), "{ Human(name: \"Luke\") { n: name h: height twice: x @bind(to: \"$h * 2\") } }")));
		// @skip with the boolean literal of the GraphQL spec
		assertEquals("{\"data\":[{\"name\":\"Luke\"}]}", compact(drasator("graphql", "execute", db("graphql"), "{ Human(name: \"Luke\") { name height @skip(if: true) } }")));
		// an integer past the int range, a decimal
		assertEquals("{\"data\":[{\"mass\":3000000000,\"price\":1.5}]}", compact(drasator("graphql", "execute", db("graphql"), "{ Droid { mass price } }")));
		// two friends, Leia with no mass: two objects
		final String aFriends = compact(drasator("graphql", "execute", db("graphql"), "{ Human(name: \"Luke\") { friend { mass @optional } } }"));
		// Leia has no mass, so she gives an empty object and r2d2 an object with his mass; the
		// pattern accepts the two in either order.
		assertTrue(aFriends, aFriends.matches("\\{\"data\":\\[\\{\"friend\":\\[(\\{},\\{\"mass\":3000000000}|\\{\"mass\":3000000000},\\{})]}]}"));
		// Luke's two friends give two rows of one object
		final String aQuery = "{ Human(orderBy: {field: name, desc: true}, %s: 1) { n: name friend @optional { name } } }";
		// Descending order gives Luke then Leia. Offset 1 skips Luke, and Leia has no friend, so
		// only her alias n appears.
		assertEquals("{\"data\":[{\"n\":\"Leia\"}]}", compact(drasator("graphql", "execute", db("graphql"), String.format(aQuery, "offset"))));
		final String aFirst = compact(drasator("graphql", "execute", db("graphql"), String.format(aQuery, "first")));
		// With first 1 only Luke remains, his two friends folded into one object with a
		// two-element list. The [^]]* parts leave each friend's content unchecked.
		assertTrue(aFirst, aFirst.matches("\\{\"data\":\\[\\{\"n\":\"Luke\",\"friend\":\\[\\{[^]]*},\\{[^]]*}]}]}"));
	}

	@Test
	public void enumValuesInListsAndIs() throws Exception {
		// Enum values in a list argument select the human whose friends are leia and r2d2, which
		// is only Luke.
		assertEquals("{\"data\":[{\"name\":\"Luke\"}]}", compact(drasator("graphql", "execute", db("graphql"), "{ Human(friend: [leia, r2d2]) { name } }")));
		assertEquals("{\"data\":[{\"friend\":\"leia\"}]}", compact(drasator("graphql", "execute", db("graphql"), "{ Human { friend(is: leia) } }")));
	}

	@Test
	public void dataGraphsOption() {
		// Pointing the data graphs option at a graph the loaded data never fills leaves the query
		// with no matches, hence the empty list.
		drasatorAdmin("metadata", "set", "-o", "graphql.data.graphs=urn:test:none", "--", "graphqlSchemas");
		assertEquals("{\"data\":[]}", compact(drasator("graphql", "execute", db("graphqlSchemas"), "{ Human { name } }")));
	}

	@Test
	public void executeWithVariables() {
		try (Connection aConn = connect("graphql")) {
			final GraphQLConnection aGraphQL = aConn.as(GraphQLConnection.class);
			// The API path binds $h to 150, which matches only Leia's height.
			final ExecutionResult aResult = aGraphQL.graphql("query withHeight($h: Int) { Human(height: $h) { name } }")
			                                        .parameter("h", 150)
			                                        .execute();
			// The full specification result is the failure message so that errors show. The Object
			// cast makes String.valueOf take its Object overload for the generic getData result.
			assertEquals(aResult.toSpecification().toString(), "[{name=Leia}]", String.valueOf((Object) aResult.getData()));
			// a ':'-prefixed string is an IRI of the default namespace http://api.drasator.com/
			assertEquals("[{name=Leia}]", String.valueOf((Object) aGraphQL.graphql("query q($h: ID) { Human(home: $h) { name } }")
			                                                                .parameter("h", ":alderaan").execute().getData()));
			// a number past the int range
			assertEquals("[{name=R2-D2}]", String.valueOf((Object) aGraphQL.graphql("query q($m: Int) { Droid(mass: $m) { name } }")
			                                                                 .parameter("m", 3000000000L).execute().getData()));
			// a variable left out takes its default value
			assertEquals("[{name=Leia}]", String.valueOf((Object) aGraphQL.graphql("query q($n: String = \"Leia\") { Human(name: $n) { name } }").execute().getData()));
		}
	}

	@Test
	public void executeWithSchema() throws Exception {
		try (Connection aConn = connect("graphql")) {
			// The schema is added through the API and stays in the database for the other tests.
			aConn.as(GraphQLConnection.class).schemas().addSchema("people", com.selrobex.drasator.graphql.GraphQLSchemas.read(SCHEMA));
		}
		assertEquals("{\"data\":[{\"name\":\"Leia\",\"height\":150}]}",
		             compact(drasator("graphql", "execute", "--schema", "people", db("graphql"), "{ Human(name: \"Leia\") { name height } }")));
		// a non-null list of one value
		assertEquals("{\"data\":[{\"home\":[\"http://api.drasator.com/alderaan\"]}]}",
		             compact(drasator("graphql", "execute", "--schema", "people", db("graphql"), "{ Human(name: \"Leia\") { home } }")));
		// fields named by @iri: a value (a list of IDs), a namespace with a localname
		final String aIris = "directive @iri(localname: [ID], namespace: String, prefix: String, value: [ID]) on SCHEMA | OBJECT | FIELD_DEFINITION\n" +
		                     "type Query { Person: [Person] }\n" +
		                     "type Person @iri(value: \"urn:test:Human\") { fullName: String @iri(value: \"urn:test:name\") tall: Int @iri(namespace: \"urn:test:\", localname: \"height\") }\n";
		drasator("graphql", "schema", "--add", "iris", db("graphql"), file("iris.graphqls", aIris).toString());
		final String aOut = compact(drasator("graphql", "execute", "--schema", "iris", db("graphql"), "{ Person { fullName tall } }"));
		// contains is used because Person maps to every Human, so the output also holds Leia's
		// object and its row order is not fixed.
		assertTrue(aOut, aOut.contains("{\"fullName\":\"Luke\",\"tall\":172}"));
	}

	@Test
	public void schemaFromTheDataModel() throws Exception {
		// the OWL classes and properties of the default graph (the default schema graph,
		// tag:drasator:api:context:schema, holds nothing here)
		final String aModel = drasator("data", "model", "--output", "GraphQL", "-g", "tag:drasator:api:context:default", "--", db("graphql"));
		assertTrue(aModel, aModel.contains("type Human"));
		assertTrue(aModel, aModel.contains("name"));
		drasator("graphql", "schema", "--add", "model", db("graphql"), file("model.graphqls", aModel).toString());
		assertTrue(drasator("graphql", "schema", "--show", "model", db("graphql")).contains("type Human"));
	}

	@Test
	public void explain() {
		final String aOut = drasator("graphql", "explain", db("graphql"), "{ Human { name } }");
		assertTrue(aOut, aOut.contains("SPARQL:"));
		// (?s) lets . cross line breaks, and the generated SPARQL names the Human variable ?0.
		assertTrue(aOut, aOut.matches("(?s).*\\?0 rdf:type :Human \\..*"));
		assertTrue(aOut, aOut.contains("0 -> {1=name}"));
		// The plan's scan line is accepted with either index name the pattern allows.
		assertTrue(aOut, aOut.matches("(?s).*Scan\\[POSC?\\]\\(\\?0, <http://www.w3.org/1999/02/22-rdf-syntax-ns#type>, :Human\\).*"));
		// the arguments show their values
		final String aArgs = drasator("graphql", "explain", db("graphql"), "query q($h: Int = 150) { Human(height: $h) { name } }");
		// \S* admits any text glued before the value 150 in the shown argument.
		assertTrue(aArgs, aArgs.matches("(?s).*h -> \\S*150.*"));
	}

	@Test
	public void schemas() throws Exception {
		final String aDb = db("graphqlSchemas");
		// The steps run in order: the schema list starts empty, then one schema is added, shown
		// and listed through the group's default command, then checked against a query, then
		// removed, and finally "*" removes all.
		assertEquals("No GraphQL schemas.", drasator("graphql", "schema", "--list", aDb).trim());
		assertEquals("GraphQL schema people added.", drasator("graphql", "schema", "--add", "people", aDb, file("people.graphqls", SCHEMA).toString()).trim());
		final String aShown = drasator("graphql", "schema", "--show", "people", aDb);
		assertTrue(aShown, aShown.contains("type Human"));
		assertTrue(drasator("graphql", "schema", aDb).contains("people"));

		// the query is checked against the schema
		assertTrue(drasator("graphql", "execute", "--schema", "people", aDb, "{ Human(height: 150) { name } }").contains("Unknown field argument 'height'"));

		// The single removal must leave the later list without "people".
		assertEquals("GraphQL schema people removed.", drasator("graphql", "schema", "--remove", "people", aDb).trim());
		final String aList = drasator("graphql", "schema", "--list", aDb);
		assertFalse(aList, aList.contains("people"));
		assertEquals("All GraphQL schemas removed.", drasator("graphql", "schema", "--remove", "*", aDb).trim());
		assertEquals("No GraphQL schemas.", drasator("graphql", "schema", "--list", aDb).trim());

		// a database that does not exist has no schemas to change
		assertEquals("Database 'noSuchDb' does not exist.",
		             drasatorFails("graphql", "schema", "--add", "people", db("noSuchDb"), file("people.graphqls", SCHEMA).toString()).trim());
	}
}
