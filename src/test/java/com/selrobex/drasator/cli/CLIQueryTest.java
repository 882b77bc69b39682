package com.selrobex.drasator.cli;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code query}, {@code tx} and {@code test} groups of {@code drasator}, run as a user types them against the
 * running server: select, ask, construct, describe and path queries in several result formats, limit and offset,
 * bindings, updates, explain, obfuscate; queries and updates inside a transaction begun, listed, committed and rolled
 * back from the command line; SPARQL test suites created from a folder of queries and run.
 */
public class CLIQueryTest extends CLIServerTestBase {

	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":alice :knows :bob ; :age 30 .\n" +
	                                   ":bob :knows :carol ; :age 40 .\n" +
	                                   ":carol :age 50 .\n";

	private static final String BY_AGE = "select ?who ?age { ?who <urn:test:age> ?age } order by ?age";

	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("query").create(turtle(DATA));
			aAdmin.newDatabase("update").create(turtle(DATA));
			aAdmin.newDatabase("tx").create(turtle(DATA));
		}
	}

	private static boolean ask(final String theDb, final String theQuery) {
		try (Connection aConn = connect(theDb)) {
			return aConn.ask(theQuery).execute();
		}
	}

	private static String lines(final String theText) {
		return theText.replace("\r\n", "\n");
	}

	/**
	 * A select through {@code bin/drasator}, with the JVM options the launcher gives (reading the result opens java.io).
	 */
	@Test
	public void selectThroughTheLauncher() throws Exception {
		assertTrue(drasatorProcess("query", "execute", db("query"), BY_AGE).contains("Query returned 3 results"));
	}

	@Test
	public void selectInResultFormats() {
		// the default is a text table
		final String aTable = drasator("query", "execute", db("query"), BY_AGE);
		assertTrue(aTable, aTable.matches("(?s).*\\|\\s*who\\s*\\|\\s*age\\s*\\|.*"));
		// the database's namespaces (the prefix of its first file) shorten the IRIs
		assertTrue(aTable, aTable.matches("(?s).*\\|\\s*:bob\\s*\\|\\s*40\\s*\\|.*"));
		assertTrue(aTable, aTable.contains("Query returned 3 results"));

		assertEquals("who,age\nurn:test:alice,30\nurn:test:bob,40\nurn:test:carol,50\n",
		             lines(drasator("query", "execute", "-f", "CSV", db("query"), BY_AGE)));

		final String aTsv = lines(drasator("query", "execute", "-f", "TSV", db("query"), BY_AGE));
		assertTrue(aTsv, aTsv.startsWith("?who\t?age\n<urn:test:alice>\t30\n"));

		final String aJson = drasator("query", "execute", "-f", "JSON", db("query"), BY_AGE);
		assertTrue(aJson, aJson.replaceAll("\\s", "").contains("\"vars\":[\"who\",\"age\"]"));
		assertTrue(aJson, aJson.replaceAll("\\s", "").contains("{\"type\":\"uri\",\"value\":\"urn:test:carol\"}"));

		final String aXml = drasator("query", "execute", "-f", "SPARQL", db("query"), BY_AGE);
		assertTrue(aXml, aXml.contains("<uri>urn:test:bob</uri>"));
	}

	/**
	 * Two different DISTINCT aggregates over one expression (not a variable) both read it.
	 */
	@Test
	public void distinctAggregatesOverOneExpression() {
		assertEquals("c,m\n3,31\n", lines(drasator("query", "execute", "-f", "CSV", db("query"),
		             "select (count(distinct (?age + 1)) as ?c) (min(distinct (?age + 1)) as ?m) { ?who <urn:test:age> ?age }")));
	}

	/**
	 * A count per graph whose group comes from the scan in two runs (the graph of :a and :c is split by :b's): the
	 * partial counts are added.
	 */
	@Test
	public void countPerGraphOfSplitGroups() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("groups").create(file("g.trig", "<urn:g1> { <urn:a> <urn:p> 1 } <urn:g2> { <urn:b> <urn:p> 1 } " +
			                                                   "<urn:g1> { <urn:c> <urn:p> 1 . <urn:c> <urn:q> 1 }"));
		}
		assertEquals("g,c\nurn:g1,3\nurn:g2,1\n", lines(drasator("query", "execute", "-f", "CSV", db("groups"),
		             "select ?g (count(*) as ?c) { graph ?g { ?s ?p ?o } } group by ?g order by ?g")));
	}

	@Test
	public void limitAndOffset() {
		assertEquals("who,age\nurn:test:bob,40\n", lines(drasator("query", "-l", "1", "-o", "1", "-f", "CSV", "--", db("query"), BY_AGE)));
		// they slice the outer query only, not its sub-query (here the two youngest)
		assertEquals("age\n40\n", lines(drasator("query", "-l", "1", "-o", "1", "-f", "CSV", "--", db("query"),
		                                         "select ?age { { select ?age { ?who <urn:test:age> ?age } order by ?age limit 2 } } order by ?age")));
	}

	@Test
	public void bindings() {
		assertEquals("age\n40\n", lines(drasator("query", "-b", "who=<urn:test:bob>", "-f", "CSV", "--", db("query"),
		                                         "select ?age { ?who <urn:test:age> ?age }")));
	}

	@Test
	public void queryFromAFile() throws Exception {
		final Path aFile = file("q.rq", "select ?who { ?who <urn:test:age> 50 }");
		assertEquals("who\nurn:test:carol\n", lines(drasator("query", "execute", "-f", "CSV", db("query"), aFile.toString())));
	}

	@Test
	public void ask() {
		assertEquals("Result: true", drasator("query", "execute", db("query"), "ask { <urn:test:alice> <urn:test:knows> <urn:test:bob> }").trim());
		assertEquals("Result: false", drasator("query", "execute", db("query"), "ask { <urn:test:alice> <urn:test:knows> <urn:test:carol> }").trim());
	}

	@Test
	public void constructAndDescribe() {
		final String aConstruct = "construct { ?b <urn:test:knownBy> ?a } where { ?a <urn:test:knows> ?b }";
		final String aTurtle = drasator("query", "execute", db("query"), aConstruct);
		assertTrue(aTurtle, aTurtle.contains("urn:test:knownBy"));

		final String aNTriples = drasator("query", "execute", "-f", "NTRIPLES", db("query"), aConstruct);
		assertEquals(aNTriples, "<urn:test:bob> <urn:test:knownBy> <urn:test:alice> .\n<urn:test:carol> <urn:test:knownBy> <urn:test:bob> .",
		             Arrays.stream(lines(aNTriples).trim().split("\n")).sorted().collect(Collectors.joining("\n")));

		final String aRdfJson = drasator("query", "execute", "-f", "RDFJSON", db("query"), aConstruct);
		assertEquals(aRdfJson, 2, RDFParsers.read(aRdfJson, RDFFormats.RDFJSON).size());

		final String aDescribe = drasator("query", "execute", "-f", "NTRIPLES", db("query"), "describe <urn:test:alice>");
		assertTrue(aDescribe, aDescribe.contains("<urn:test:alice> <urn:test:knows> <urn:test:bob> ."));
		assertTrue(aDescribe, aDescribe.contains("<urn:test:alice> <urn:test:age> \"30\"^^<http://www.w3.org/2001/XMLSchema#integer> ."));
	}

	@Test
	public void paths() {
		final String aOut = drasator("query", "execute", db("query"),
		                             "paths start ?x = <urn:test:alice> end ?y = <urn:test:carol> via <urn:test:knows>");
		assertTrue(aOut, aOut.matches("(?s).*\\|\\s*:alice\\s*\\|\\s*:bob\\s*\\|.*\\|\\s*:bob\\s*\\|\\s*:carol\\s*\\|.*"));
		assertTrue(aOut, aOut.contains("Query returned 1 paths"));
		// -f CSV gives the path as rows, one per edge
		assertTrue(lines(drasator("query", "execute", "-f", "CSV", db("query"), "paths start ?x = <urn:test:alice> end ?y = <urn:test:carol> via <urn:test:knows>"))
		           .contains("urn:test:alice,urn:test:bob\nurn:test:bob,urn:test:carol\n"));
	}

	@Test
	public void update() {
		final String aOut = drasator("query", "execute", db("update"), "insert data { <urn:test:dave> <urn:test:age> 60 }");
		assertTrue(aOut, aOut.contains("Transaction committed"));
		assertTrue(ask("update", "ask { <urn:test:dave> <urn:test:age> 60 }"));

		drasator("query", "execute", db("update"), "delete where { <urn:test:alice> ?p ?o }");
		assertFalse(ask("update", "ask { <urn:test:alice> ?p ?o }"));
	}

	@Test
	public void explain() {
		final String aOut = drasator("query", "explain", db("query"), BY_AGE);
		assertTrue(aOut, aOut.contains("The query plan is:"));
		assertTrue(aOut, aOut.contains("Scan"));
		assertTrue(aOut, aOut.contains("OrderBy"));

		final String aProfile = drasator("query", "explain", "--profile", db("query"), BY_AGE);
		assertTrue(aProfile, aProfile.contains("The query plan is:"));
		assertTrue(aProfile, aProfile.contains("results: 3"));
	}

	/**
	 * Hints given with the query (-h) apply to the whole query, as #pragma lines in its pattern do: with merge and
	 * sort-merge joins off, the plan joins by hash.
	 */
	@Test
	public void hints() {
		final String aQuery = "select * { ?a <urn:test:knows> ?b . ?b <urn:test:age> ?age }";
		assertTrue(drasator("query", "explain", db("query"), aQuery).contains("MergeJoin"));

		final String aHinted = drasator("query", "explain", "-h", "join.merge=off", "join.sortmerge=off", "--", db("query"), aQuery);
		assertTrue(aHinted, aHinted.contains("HashJoin"));
		assertFalse(aHinted, aHinted.contains("MergeJoin"));

		final String aPragma = drasator("query", "explain", db("query"), aQuery.replace("{", "{\n#pragma join.merge off\n#pragma join.sortmerge off\n"));
		assertTrue(aPragma, aPragma.contains("HashJoin"));
	}

	@Test
	public void obfuscate() {
		final String aOut = drasator("query", "obfuscate", db("query"), "select ?who { ?who <urn:test:knows> <urn:test:bob> }");
		assertTrue(aOut, aOut.toLowerCase().contains("select"));
		assertFalse(aOut, aOut.contains("urn:test:bob"));
		assertFalse(aOut, aOut.contains("?who"));
	}

	private static String begin(final String theDb) {
		final String aTx = drasator("tx", "begin", db(theDb)).trim();
		assertTrue(aTx, aTx.matches("[0-9a-f-]{36}"));
		return aTx;
	}

	@Test
	public void dataAndQueriesInATransactionThenCommit() throws Exception {
		final String aTx = begin("tx");

		final String aListed = drasator("tx", "list", db("tx"));
		assertTrue(aListed, aListed.contains(aTx));
		assertTrue(aListed, aListed.contains("1 transaction(s)"));

		assertEquals("Update done.", drasator("data", "add", "--tx", aTx, db("tx"), file("e.ttl", "<urn:test:erin> <urn:test:age> 70 .").toString())
			                             .replaceAll("(?s).*\n(?=.)", "").trim());
		drasator("query", "execute", "--tx", aTx, db("tx"), "insert data { <urn:test:frank> <urn:test:age> 80 }");

		// the transaction sees its changes, others do not yet
		assertEquals("Result: true", drasator("query", "--tx", aTx, db("tx"), "ask { <urn:test:erin> <urn:test:age> 70 . <urn:test:frank> <urn:test:age> 80 }").trim());
		assertFalse(ask("tx", "ask { <urn:test:erin> ?p ?o }"));

		assertTrue(drasator("tx", "commit", db("tx"), aTx).contains("Transaction committed"));
		assertTrue(ask("tx", "ask { <urn:test:erin> <urn:test:age> 70 . <urn:test:frank> <urn:test:age> 80 }"));
		assertTrue(drasator("tx", "list", db("tx")).contains("0 transaction(s)"));
	}

	@Test
	public void transactionRolledBack() {
		final String aTx = begin("tx");
		drasator("query", "execute", "--tx", aTx, db("tx"), "insert data { <urn:test:gina> <urn:test:age> 90 }");
		assertEquals("Transaction rolled back.", drasator("tx", "rollback", db("tx"), aTx).trim());
		assertFalse(ask("tx", "ask { <urn:test:gina> ?p ?o }"));
		assertFalse(drasator("tx", "list", db("tx")).contains(aTx));
	}

	@Test
	public void testCreateThenRun() throws Exception {
		final Path aDir = Files.createTempDirectory(home.toPath(), "tests");
		Files.write(aDir.resolve("old.rq"), "select ?who { ?who <urn:test:age> ?age filter(?age > 35) } order by ?who".getBytes());
		// a query of a sub-folder goes to a definition file that the folder's includes
		Files.write(Files.createDirectory(aDir.resolve("sub")).resolve("knows.sparql"), "ask { <urn:test:alice> <urn:test:knows> <urn:test:bob> }".getBytes());

		final String aCreated = drasator("test", "create", "-w", "0", "-r", "1", "--no-timings", db("query"), aDir.toString());
		final Matcher aMatcher = Pattern.compile("Created a total of (\\d+) tests. Test definition file saved in (.*)\\.").matcher(aCreated);
		assertTrue(aCreated, aMatcher.find());
		assertEquals("2", aMatcher.group(1));

		// the definition file is named after the folder
		final Path aDefinition;
		try (java.util.stream.Stream<Path> aFiles = Files.list(aDir)) {
			aDefinition = aFiles.filter(p -> p.getFileName().toString().startsWith(aDir.getFileName() + ".")).findFirst().get();
		}
		// the rows of old are compared in order
		Files.write(aDefinition, "\n<tag:drasator:api:test:old> <tag:drasator:api:test:resultOrdered> true .\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);

		final String aRun = drasator("test", "run", aDefinition.toString());
		// the progress line shows the count each run got
		assertTrue(aRun, aRun.contains("RUN: 1 Results: 2 Time: "));
		assertTrue(aRun, aRun.matches("(?s).*PASSED\\s*\\|\\s*old.*"));
		assertTrue(aRun, aRun.matches("(?s).*PASSED\\s*\\|\\s*knows.*"));

		// a query whose answer changed fails its test
		drasator("query", "execute", db("query"), "insert data { <urn:test:dan> <urn:test:age> 60 }");
		try {
			final String aFailed = drasator("test", "run", aDefinition.toString());
			assertTrue(aFailed, aFailed.matches("(?s).*FAILED\\w*\\s*\\|\\s*old.*"));
		}
		finally {
			drasator("query", "execute", db("query"), "delete data { <urn:test:dan> <urn:test:age> 60 }");
		}
	}
}
