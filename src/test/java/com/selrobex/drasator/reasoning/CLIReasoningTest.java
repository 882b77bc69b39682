/*
 * Runs the command-line tools in process against the test server and checks reasoning as a user
 * sees it. It covers queries at several reasoning levels, consistency, explanations of inferences
 * and inconsistencies, named schemas, user rules, sameAs and the reasoning connection API. Three
 * databases are created once before all tests from TriG text built on the shared prefixes, schema
 * and data. Many tests create further databases of their own through the admin CLI. The run and
 * drasator helpers capture a CLI's standard output and check its exit code, so most assertions
 * compare or search printed text, mostly CSV results with a header row.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.ServerTestBase;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.CLI;
import com.selrobex.drasator.cli.CLIBase;
import com.drasator.stark.Axioms;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.google.common.collect.Iterables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code reasoning} group of {@code drasator} and queries with reasoning, run in process as a user types them
 * against the running server.
 */
public class CLIReasoningTest extends ServerTestBase {

	/**
	 * Put ahead of every TriG text that trig writes, so the given text can use :, rdfs: and owl:
	 * freely.
	 */
	static final String PREFIXES = "@prefix : <urn:test:> .\n" +
	                               "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n" +
	                               "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n";

	/**
	 * The told schema: Student and Professor are subclasses of Person, and advisor is a
	 * subproperty of knows. Without reasoning none of their consequences are answers.
	 */
	static final String SCHEMA = ":Student rdfs:subClassOf :Person .\n" +
	                             ":Professor rdfs:subClassOf :Person .\n" +
	                             ":advisor rdfs:subPropertyOf :knows .\n";

	/**
	 * Makes Student and Professor disjoint. Together with an individual typed by both, this makes
	 * a database inconsistent.
	 */
	static final String DISJOINT = ":Student <http://www.w3.org/2002/07/owl#disjointWith> :Professor .\n";

	/**
	 * Only carol is typed Person directly. alice and bob become Persons only through the schema,
	 * and alice knows bob only through advisor.
	 */
	static final String DATA = ":alice a :Student ; :advisor :bob .\n" +
	                           ":bob a :Professor .\n" +
	                           ":carol a :Person .\n";

	@BeforeClass
	public static void createDatabases() throws Exception {
		// The schema goes in the graph tag:drasator:api:context:schema and the data in the default
		// graph.
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("reason").create(trig("<tag:drasator:api:context:schema> {\n" + SCHEMA + "}\n" + DATA));
			// clash is reason plus the disjointness axiom and dave, typed by both disjoint
			// classes.
			aAdmin.newDatabase("clash").create(trig("<tag:drasator:api:context:schema> {\n" + SCHEMA + DISJOINT + "}\n" + DATA +
			                                        ":dave a :Student, :Professor .\n"));
			// chain holds a schema and no data: two-step subclass and subproperty chains,
			// equivalences, an inverse, data properties and ranges, used by the schema queries.
			aAdmin.newDatabase("chain").create(trig("<tag:drasator:api:context:schema> {\n:Student rdfs:subClassOf :Person .\n:Person rdfs:subClassOf :Agent .\n" +
			                                        ":advisor rdfs:subPropertyOf :knows .\n:knows rdfs:subPropertyOf :related .\n" +
			                                        ":knows owl:equivalentProperty :acquainted .\n:acquainted rdfs:subPropertyOf :linked .\n:Human owl:equivalentClass :Person .\n:hasParent owl:inverseOf :hasChild .\n" +
			                                        ":hasAge a owl:DatatypeProperty ; rdfs:subPropertyOf :attr .\n:attr a owl:DatatypeProperty .\n" +
			                                        ":knows rdfs:range :Person .\n:hasAge rdfs:range <http://www.w3.org/2001/XMLSchema#string> .\n}\n"));
		}
	}

	/**
	 * A TriG file of the given text (after the prefixes), in the temporary home: the schema goes in the default
	 * schema graph.
	 */
	static Path trig(final String theTrig) throws IOException {
		// Each call makes a new file in the temporary home, so files written by different tests
		// never share a name.
		final Path aFile = Files.createTempFile(home.toPath(), "data", ".trig");
		// Written as UTF-8 with PREFIXES ahead of the given text.
		Files.write(aFile, (PREFIXES + theTrig).getBytes(StandardCharsets.UTF_8));
		return aFile;
	}

	/**
	 * {@code CLI ARGS} in process, as its main runs it; the exit code is checked and the standard output returned.
	 */
	public static String run(final CLIBase theCli, final int theCode, final String... theArgs) {
		// System.out is swapped for a buffer while the CLI runs. It is restored in finally, even
		// when execute throws, so later output goes to the console again.
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		final int aCode;
		System.setOut(new PrintStream(aBytes, true));
		try {
			// execute returns the exit code that main would exit with, instead of ending the JVM.
			aCode = theCli.execute(theArgs);
		}
		finally {
			System.setOut(aOut);
		}
		// CRLF line ends become LF, so the expected strings with \n hold on any platform.
		final String aResult = new String(aBytes.toByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n");
		// On failure the message shows the command, then its output. For example, "query execute
		// -f CSV ..." is followed by everything it printed.
		assertEquals(String.join(" ", theArgs) + "\n" + aResult, theCode, aCode);
		return aResult;
	}

	public static String drasator(final String... theArgs) {
		// The main CLI, expected to exit with 0.
		return run(CLI.instance(), 0, theArgs);
	}

	public static String db(final String theName) {
		// The URL of a database on the test server. Options such as ;reasoning=true or
		// ;schema=default can be appended to it.
		return serverURL() + "/" + theName;
	}

	@Test
	public void queryWithReasoning() {
		// Without reasoning only carol is a Person. With --reasoning, or reasoning=true in the
		// URL, alice and bob join through the Student and Professor subclass axioms.
		final String aQuery = "select ?p { ?p a <urn:test:Person> } order by ?p";
		assertEquals("p\nurn:test:carol\n", drasator("query", "execute", "-f", "CSV", db("reason"), aQuery));
		assertEquals("p\nurn:test:alice\nurn:test:bob\nurn:test:carol\n",
		             drasator("query", "execute", "--reasoning", "-f", "CSV", db("reason"), aQuery));
		assertEquals("p\nurn:test:alice\nurn:test:bob\nurn:test:carol\n",
		             drasator("query", "execute", "-f", "CSV", db("reason") + ";reasoning=true", aQuery));
		// alice knows bob only because advisor is a subproperty of knows.
		assertEquals("o\nurn:test:bob\n",
		             drasator("query", "execute", "--reasoning", "-f", "CSV", db("reason"), "select ?o { <urn:test:alice> <urn:test:knows> ?o }"));
	}

	@Test
	public void typesOfAnIndividual() throws IOException {
		// the query execute help example: a constant individual and a variable type, and a variable property
		final String aTypes = drasator("query", "--reasoning", "-f", "CSV", db("reason"), "prefix : <urn:test:> select ?type { :alice a ?type }");
		assertTrue(aTypes, aTypes.contains("urn:test:Student\n") && aTypes.contains("urn:test:Person\n"));
		final String aFacts = drasator("query", "--reasoning", "-f", "CSV", db("reason"), "prefix : <urn:test:> select ?p ?o { :alice ?p ?o }");
		// In CSV rdf:type is printed in full, and the inferred type Person is among alice's facts.
		assertTrue(aFacts, aFacts.contains("http://www.w3.org/1999/02/22-rdf-syntax-ns#type,urn:test:Person\n"));
		assertTrue(aFacts, aFacts.contains("urn:test:knows,urn:test:bob\n"));
		// with no schema the asserted type and property are answers still
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "noSchema", "--", trig(":alice a :Student ; :age 20 .\n").toString());
		// noSchema was created by the admin CLI, where "--" ends the options and the TriG path
		// follows. It has no schema graph, yet its asserted type and its data value 20 are still
		// answers under reasoning.
		final String aAsserted = drasator("query", "--reasoning", "-f", "CSV", db("noSchema"), "select ?t { <urn:test:alice> a ?t }");
		assertTrue(aAsserted, aAsserted.contains("urn:test:Student\n"));
		final String aAssertedFacts = drasator("query", "--reasoning", "-f", "CSV", db("noSchema"), "select ?p ?o { <urn:test:alice> ?p ?o }");
		assertTrue(aAssertedFacts, aAssertedFacts.contains("urn:test:age,20\n"));
	}

	@Test
	public void consistency() throws IOException {
		// consistency prints "Consistent: true" or "Consistent: false"; trim drops the trailing
		// newline.
		assertEquals("Consistent: true", drasator("reasoning", "consistency", db("reason")).trim());
		assertEquals("Consistent: false", drasator("reasoning", "consistency", db("clash")).trim());
		// two values of a functional data property
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "ages", "--",
		    trig("<tag:drasator:api:context:schema> {\n:age a owl:DatatypeProperty, owl:FunctionalProperty .\n}\n:x :age 1, 2 .\n").toString());
		// In ages, x has two values of a functional data property, which alone makes the database
		// inconsistent.
		assertEquals("Consistent: false", drasator("reasoning", "consistency", db("ages")).trim());
	}

	@Test
	public void explainInference() {
		// The proof that alice is a Person is checked only for its parts: the individual, the
		// asserted class Student and the subClassOf axiom.
		final String aProof = drasator("reasoning", "explain", db("reason"), "<urn:test:alice> a <urn:test:Person>");
		assertTrue(aProof, aProof.contains("alice"));
		assertTrue(aProof, aProof.contains("Student"));
		assertTrue(aProof, aProof.contains("subClassOf"));
		// a schema axiom: its justification from the schema
		final String aSchemaProof = drasator("reasoning", "explain", db("chain"), "<urn:test:Student> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:test:Agent>");
		assertTrue(aSchemaProof, aSchemaProof.contains("ASSERTED :Student rdfs:subClassOf :Person") && aSchemaProof.contains("ASSERTED :Person rdfs:subClassOf :Agent"));
	}

	@Test
	public void explainInconsistency() throws IOException {
		// --inconsistency takes no axiom. The proof starts with dave inferred to be owl:Nothing,
		// followed by the asserted disjointness and type.
		final String aProof = drasator("reasoning", "explain", "--inconsistency", db("clash"));
		assertTrue(aProof, aProof.startsWith("INFERRED :dave a owl:Nothing"));
		assertTrue(aProof, aProof.contains("ASSERTED :Student owl:disjointWith :Professor"));
		assertTrue(aProof, aProof.contains("ASSERTED :dave a :Student"));
		// On a consistent database the explanation is a message instead of a proof.
		assertEquals("The database is consistent: there is no inconsistency to explain.", drasator("reasoning", "explain", "--inconsistency", db("reason")).trim());
		// at DL, which checks consistency with Pellet, its justification
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "clashDL", "-o", "reasoning.type=DL", "--",
		    trig("<tag:drasator:api:context:schema> {\n" + SCHEMA + DISJOINT + "}\n" + DATA + ":dave a :Student, :Professor .\n").toString());
		// clashDL holds the same schema and data as clash but is created with reasoning.type=DL,
		// and its justification lists the same asserted lines.
		final String aDL = drasator("reasoning", "explain", "--inconsistency", db("clashDL"));
		assertTrue(aDL, aDL.contains("ASSERTED :Student owl:disjointWith :Professor") && aDL.contains("ASSERTED :dave a :Student"));
		// three classes disjoint pairwise, of which the first and the last clash
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "clash3", "--",
		    trig("<tag:drasator:api:context:schema> {\n[] a owl:AllDisjointClasses ; owl:members ( :Cat :Dog :Cow ) .\n}\n:x a :Cat, :Cow .\n").toString());
		// clash3 uses one AllDisjointClasses axiom over three classes and types x by the first and
		// the last. The proof prints that whole axiom with its member list.
		final String aAll = drasator("reasoning", "explain", "--inconsistency", db("clash3"));
		assertTrue(aAll, aAll.contains("ASSERTED [] a owl:AllDisjointClasses ; owl:members (:Cat :Dog :Cow) .\n"));
	}

	@Test
	public void schema() {
		// reasoning schema prints reason's told schema in N-Triples.
		final String aSchema = drasator("reasoning", "schema", "-f", "NTRIPLES", db("reason"));
		assertTrue(aSchema, aSchema.contains("<urn:test:Student> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:test:Person>"));
		// under reasoning a schema query gives the entailed subclasses, not only the told ones
		final String aSubs = drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"), "select ?c { ?c <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:test:Agent> }");
		// Student is under Agent only through Person, so this answer is entailed, not told.
		assertTrue(aSubs, aSubs.contains("urn:test:Student\n"));
		// in GRAPH ?g a schema answer binds ?g to the schema graph
		assertEquals("g\ntag:drasator:api:context:schema\n", drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"),
		             "select ?g { graph ?g { <urn:test:Student> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:test:Agent> } }"));
		// advisor reaches related in two subproperty steps, through knows.
		final String aSubProps = drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"), "select ?p { ?p <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> <urn:test:related> }");
		assertTrue(aSubProps, aSubProps.contains("urn:test:advisor\n"));
		// the pairs of object and data subproperties, and a data property is a subproperty of itself
		final String aPairs = drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"), "select ?p ?q { ?p <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> ?q }");
		// The pairs mix object and data properties: advisor under related, two steps, and hasAge
		// under attr.
		assertTrue(aPairs, aPairs.contains("urn:test:advisor,urn:test:related\n") && aPairs.contains("urn:test:hasAge,urn:test:attr\n"));
		// Both hasAge and attr are subproperties of attr; only attr itself is checked.
		final String aDataSubs = drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"), "select ?p { ?p <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> <urn:test:attr> }");
		assertTrue(aDataSubs, aDataSubs.contains("urn:test:attr\n"));
		// an equivalence and an inverse hold both ways, and through an equivalent property its superproperties are entailed
		assertEquals("c\nurn:test:Human\n", drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"), "select ?c { <urn:test:Person> <http://www.w3.org/2002/07/owl#equivalentClass> ?c }"));
		// chain asserts hasParent inverseOf hasChild and Human equivalentClass Person, so both
		// this query and the one above ask the direction that was not told.
		assertEquals("p\nurn:test:hasParent\n", drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"), "select ?p { <urn:test:hasChild> <http://www.w3.org/2002/07/owl#inverseOf> ?p }"));
		// linked is reached by knows through its equivalent acquainted, and by advisor through
		// knows.
		final String aLinked = drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"), "select ?p { ?p <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> <urn:test:linked> }");
		assertTrue(aLinked, aLinked.contains("urn:test:knows\n") && aLinked.contains("urn:test:advisor\n"));
		// both ends variables: the ranges of object and data properties
		final String aRanges = drasator("query", "execute", "--reasoning", "-f", "CSV", db("chain"), "select ?p ?c { ?p <http://www.w3.org/2000/01/rdf-schema#range> ?c }");
		// knows has the told range Person, and hasAge the XML Schema string datatype.
		assertTrue(aRanges, aRanges.contains("urn:test:knows,urn:test:Person\n") && aRanges.contains("urn:test:hasAge,http://www.w3.org/2001/XMLSchema#string\n"));
	}

	@Test
	public void namedSchema() throws IOException {
		// a schema of its own graph: only students are people there
		drasator("data", "add", "-g", "urn:test:students", db("reason"), trig(":Student rdfs:subClassOf :Human .\n").toString());
		// The graph urn:test:students has just been added to reason as data. --add names a schema
		// made of that graph.
		assertEquals("Added the reasoning schema students.",
		             drasator("reasoning", "schema", "--add", "students", "--graphs", "urn:test:students", "--", db("reason")).trim());
		final String aList = drasator("reasoning", "schema", "--list", db("reason"));
		// The list is a table; the row shows the name and its graph, written with the : prefix for
		// urn:test:, as in | students | :students |.
		assertTrue(aList, aList.matches("(?s).*\\|\\s*students\\s*\\|\\s*:students\\s*\\|.*"));
		assertTrue(drasator("reasoning", "schema", "--show", "students", "-f", "NTRIPLES", db("reason"))
			           .contains("<urn:test:Student> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:test:Human>"));
		final String aQuery = "select ?p { ?p a <urn:test:Human> } order by ?p";
		// Under the students schema Student is under Human, so alice is a Human. The default
		// schema that --reasoning uses has no Human, so its result below is only the header.
		assertEquals("p\nurn:test:alice\n", drasator("query", "execute", "--schema", "students", "-f", "CSV", db("reason"), aQuery));
		assertEquals("p\n", drasator("query", "execute", "--reasoning", "-f", "CSV", db("reason"), aQuery));
		// a schema of two graphs
		drasator("reasoning", "schema", "--add", "students", "-g", "urn:test:students", "-g", "tag:drasator:api:context:schema", "--", db("reason"));
		// students is given again over the students graph and the default schema graph, and alice
		// is still the only Human.
		assertEquals("p\nurn:test:alice\n", drasator("query", "execute", "--schema", "students", "-f", "CSV", db("reason"), aQuery));
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "twoGraphs", "--",
		    trig("<urn:g:s1> { :A rdfs:subClassOf :B . }\n<urn:g:s2> { :A rdfs:subClassOf :C . }\n:x a :A .\n").toString());
		// twoGraphs puts one subclass axiom of A in each of two graphs. The schema two joins them,
		// so x has both B and C as types.
		drasator("reasoning", "schema", "--add", "two", "-g", "urn:g:s1", "-g", "urn:g:s2", "--", db("twoGraphs"));
		// The filter drops non-IRI types and owl:Thing, leaving A, B and C in order.
		assertEquals("t\nurn:test:A\nurn:test:B\nurn:test:C\n", drasator("query", "execute", "--schema", "two", "-f", "CSV", db("twoGraphs"), "select ?t { <urn:test:x> a ?t filter(isIRI(?t) && ?t != <http://www.w3.org/2002/07/owl#Thing>) } order by ?t"));
		// Removing prints a message, and afterwards the name no longer appears in the list.
		assertEquals("Removed the reasoning schema students.", drasator("reasoning", "schema", "--remove", "students", db("reason")).trim());
		assertFalse(drasator("reasoning", "schema", "--list", db("reason")).contains("students"));
	}

	@Test
	public void punningDeclaresTypedClasses() throws IOException {
		// a class only named as the type of an individual in the schema graph is still a class, with punning on too
		final String aFile = trig("<tag:drasator:api:context:schema> {\n:Student rdfs:subClassOf :Person .\n:eve a :Employee .\n}\n").toString();
		// One file is loaded twice, with reasoning.punning.enabled false and then true. Employee
		// appears only as eve's type in the schema graph.
		for (String aPunning : new String[] { "false", "true" }) {
			run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "pun" + aPunning, "-o", "reasoning.punning.enabled=" + aPunning, "--", aFile);
			final String aClasses = drasator("query", "execute", "--reasoning", "-f", "CSV", db("pun" + aPunning),
			                                 "select ?c { ?c <http://www.w3.org/2000/01/rdf-schema#subClassOf> <http://www.w3.org/2002/07/owl#Thing> }");
			// Both databases, punfalse and puntrue, must list Employee as a subclass of owl:Thing.
			assertTrue(aPunning + "\n" + aClasses, aClasses.contains("urn:test:Employee\n"));
		}
	}

	@Test
	public void reasoningLevels() throws IOException {
		// an inverse (QL, RL), an existential on the left (EL, RL), one on the right (QL, EL); SL takes them all
		final String aFile = trig("<tag:drasator:api:context:schema> {\n" +
		                          ":hasParent owl:inverseOf :hasChild .\n" +
		                          "[ owl:onProperty :teaches ; owl:someValuesFrom :Course ] rdfs:subClassOf :Teacher .\n" +
		                          ":Pupil rdfs:subClassOf [ owl:onProperty :enrolledIn ; owl:someValuesFrom :Course ] .\n" +
		                          ":enrolledIn rdfs:domain :Enrolled .\n}\n" +
		                          ":ann :hasParent :bo .\n:cy :teaches :math .\n:math a :Course .\n:dee a :Pupil .\n").toString();
		// Each union branch needs one kind of axiom. hasChild answers through the inverse (ann
		// hasParent bo gives bo). Teacher answers through the left existential (cy teaches a
		// Course). Enrolled answers through the right existential plus the domain of enrolledIn
		// (dee is a Pupil).
		final String aQuery = "select distinct ?x { { ?x :hasChild ?y } union { ?x a :Teacher } union { ?x a :Enrolled } } order by ?x";
		// Each row is a level followed by its answers, which the loop expands into CSV; { "QL",
		// "bo", "dee" } becomes x, urn:test:bo and urn:test:dee on separate lines.
		final String[][] aLevels = { { "QL", "bo", "dee" }, { "EL", "cy", "dee" }, { "RL", "bo", "cy" }, { "SL", "bo", "cy", "dee" } };
		for (String[] aLevel : aLevels) {
			// Each level gets its own database, levelQL, levelEL and so on, from the same file.
			run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "level" + aLevel[0], "-o", "reasoning.type=" + aLevel[0], "--", aFile);
			final StringBuilder aExpected = new StringBuilder("x\n");
			for (int i = 1; i < aLevel.length; i++) {
				aExpected.append("urn:test:").append(aLevel[i]).append("\n");
			}
			assertEquals(aLevel[0], aExpected.toString(),
			             drasator("query", "execute", "--reasoning", "-f", "CSV", db("level" + aLevel[0]), "prefix : <urn:test:> " + aQuery));
		}
		// NONE answers as the query without reasoning; DL (no clausification) adds the schema's answers
		for (String[] aLevel : new String[][] { { "NONE", "x\nurn:test:ann\n" }, { "DL", "x\nhttp://www.w3.org/2002/07/owl#Thing\nurn:test:Enrolled\nurn:test:ann\n" } }) {
			// This query differs from the one above. NONE gives only ann, from its asserted
			// hasParent, and the DL row adds owl:Thing and Enrolled to it.
			run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "level" + aLevel[0], "-o", "reasoning.type=" + aLevel[0], "--", aFile);
			assertEquals(aLevel[0], aLevel[1], drasator("query", "execute", "--reasoning", "-f", "CSV", db("level" + aLevel[0]),
			                                            "prefix : <urn:test:> select ?x { { ?x :hasParent ?y } union { :enrolledIn <http://www.w3.org/2000/01/rdf-schema#domain> ?x } union { :ann a ?x } } order by ?x"));
		}
	}

	@Test
	public void userRules() throws IOException {
		// rules holds three SPARQL rules in the schema graph. Each is a resource of type
		// SPARQLRule whose content literal reads IF body THEN head.
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "rules", "--",
		    trig("<tag:drasator:api:context:schema> {\n" +
		         "[] a <tag:drasator:api:rule:SPARQLRule> ; <tag:drasator:api:rule:content> \"\"\"" +
		         "prefix : <urn:test:> IF { ?x :advisor ?y . ?y a :Professor } THEN { ?y :advises ?x }\"\"\" .\n" +
		         "[] a <tag:drasator:api:rule:SPARQLRule> ; <tag:drasator:api:rule:content> \"\"\"" +
		         "prefix : <urn:test:> IF { ?x :age ?a . BIND(?a * 2 AS ?d) } THEN { ?x :double ?d }\"\"\" .\n" +
		         "[] a <tag:drasator:api:rule:SPARQLRule> ; <tag:drasator:api:rule:content> \"\"\"" +
		         "prefix : <urn:test:> IF { ?x :likes ?y . FILTER(isIRI(?y)) } THEN { ?x :likesSomeone ?y }\"\"\" .\n}\n" +
		         DATA + ":alice :age 20 ; :likes :bob, \"tea\" .\n").toString());
		// The first rule joins advisor with Professor: alice's advisor bob is a Professor, so bob
		// advises alice.
		assertEquals("y,x\nurn:test:bob,urn:test:alice\n",
		             drasator("query", "execute", "--reasoning", "-f", "CSV", db("rules"), "select ?y ?x { ?y <urn:test:advises> ?x }"));
		// BIND in a rule body computes a new value: alice's age 20 doubled gives 40.
		assertEquals("x,d\nurn:test:alice,40\n",
		             drasator("query", "execute", "--reasoning", "-f", "CSV", db("rules"), "select ?x ?d { ?x <urn:test:double> ?d }"));
		// FILTER(isIRI) keeps bob and drops the literal "tea" among alice's likes.
		assertEquals("y\nurn:test:bob\n",
		             drasator("query", "execute", "--reasoning", "-f", "CSV", db("rules"), "select ?y { <urn:test:alice> <urn:test:likesSomeone> ?y }"));
	}

	@Test
	public void ruleWithRepeatedVariable() throws IOException {
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "ruleSelf", "--",
		    trig("<tag:drasator:api:context:schema> {\n" +
		         "[] a <tag:drasator:api:rule:SPARQLRule> ; <tag:drasator:api:rule:content> \"\"\"" +
		         "prefix : <urn:test:> IF { ?x :likes ?x } THEN { ?x a :Narcissist }\"\"\" .\n}\n" +
		         DATA + ":alice :likes :alice .\n:bob :likes :alice .\n").toString());
		// The repeated ?x matches only a self-like: alice likes alice qualifies, while bob likes
		// alice does not.
		assertEquals("x\nurn:test:alice\n",
		             drasator("query", "execute", "--reasoning", "-f", "CSV", db("ruleSelf"), "select ?x { ?x a <urn:test:Narcissist> }"));
	}

	@Test
	public void explainRuleInference() throws IOException {
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "ruleProof", "--",
		    trig("<tag:drasator:api:context:schema> {\n" +
		         "[] a <tag:drasator:api:rule:SPARQLRule> ; <tag:drasator:api:rule:content> \"\"\"" +
		         "prefix : <urn:test:> IF { ?x :advisor ?y ; :age ?a . FILTER(?a > 18) } THEN { ?x a :Advisee }\"\"\" .\n" +
		         "[] a <tag:drasator:api:rule:SPARQLRule> ; <tag:drasator:api:rule:content> \"\"\"" +
		         "prefix : <urn:test:> IF { ?x :advisor ?y . FILTER(?x != ?y) } THEN { ?x a :Advised }\"\"\" .\n}\n" + DATA + ":alice :age 20 .\n").toString());
		// The Advisee rule needs an age above 18; alice is 20 and has the advisor bob.
		final String aProof = drasator("reasoning", "explain", db("ruleProof"), "<urn:test:alice> a <urn:test:Advisee>");
		assertTrue(aProof, aProof.startsWith("INFERRED :alice a :Advisee"));
		// The rule is printed normalized: full IRIs, the ; pattern split into two triples, and 18
		// as an xsd:integer literal inside doubled parentheses.
		assertTrue(aProof, aProof.contains("ASSERTED IF { ?x <urn:test:advisor> ?y . ?x <urn:test:age> ?a . FILTER((?a > \"18\"^^<http://www.w3.org/2001/XMLSchema#integer>)) . } THEN { ?x a <urn:test:Advisee> . }"));
		// with ?x bound to :alice the filter is :alice != ?y, and the planner estimates the triples with :alice as object
		final String aNotSelf = drasator("reasoning", "explain", db("ruleProof"), "<urn:test:alice> a <urn:test:Advised>");
		// Advised needs ?x != ?y. The advisor bob is not alice, so the proof rests on the asserted
		// advisor fact.
		assertTrue(aNotSelf, aNotSelf.startsWith("INFERRED :alice a :Advised") && aNotSelf.contains("ASSERTED :alice :advisor :bob"));
	}

	@Test
	public void transitiveProperty() throws IOException {
		final String aFile = trig("<tag:drasator:api:context:schema> {\n:ancestorOf a owl:TransitiveProperty .\n}\n" +
		                          ":a1 :ancestorOf :a2 .\n:a2 :ancestorOf :a3 .\n:a3 :ancestorOf :a4 .\n:c1 :ancestorOf :c2 .\n:c2 :ancestorOf :c1 .\n").toString();
		// SL, RL and EL each get their own database, named transitive plus the level, and must
		// give the same closure.
		for (String aLevel : new String[] { "SL", "RL", "EL" }) {
			run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "transitive" + aLevel, "-o", "reasoning.type=" + aLevel, "--", aFile);
			// a1 reaches a2 directly, and a3 and a4 through the chain of links.
			assertEquals(aLevel, "o\nurn:test:a2\nurn:test:a3\nurn:test:a4\n",
			             drasator("query", "execute", "--reasoning", "-f", "CSV", db("transitive" + aLevel), "select ?o { <urn:test:a1> <urn:test:ancestorOf> ?o } order by ?o"));
			// a cycle makes each of its members its own ancestor
			assertEquals(aLevel, "x\nurn:test:c1\nurn:test:c2\n",
			             drasator("query", "execute", "--reasoning", "-f", "CSV", db("transitive" + aLevel), "select ?x { ?x <urn:test:ancestorOf> ?x } order by ?x"));
		}
		// the proof is the chain of asserted facts, not the inference itself as asserted
		final String aProof = drasator("reasoning", "explain", db("transitiveSL"), "<urn:test:a1> <urn:test:ancestorOf> <urn:test:a4>");
		// The transitiveSL database from the loop is reused. a1 to a4 needs the transitivity axiom
		// and all three asserted links.
		assertTrue(aProof, aProof.startsWith("INFERRED :a1 :ancestorOf :a4 .\n") && aProof.contains("ASSERTED :ancestorOf a owl:TransitiveProperty .\n") &&
		                   aProof.contains("ASSERTED :a1 :ancestorOf :a2 .\n") && aProof.contains("ASSERTED :a2 :ancestorOf :a3 .\n") && aProof.contains("ASSERTED :a3 :ancestorOf :a4 .\n"));
		// and of a member of the cycle its own ancestor
		final String aCycle = drasator("reasoning", "explain", db("transitiveSL"), "<urn:test:c1> <urn:test:ancestorOf> <urn:test:c1>");
		// c1 to itself needs the axiom and both links of the cycle.
		assertTrue(aCycle, aCycle.startsWith("INFERRED :c1 :ancestorOf :c1 .\n") && aCycle.contains("ASSERTED :ancestorOf a owl:TransitiveProperty .\n") &&
		                   aCycle.contains("ASSERTED :c1 :ancestorOf :c2 .\n") && aCycle.contains("ASSERTED :c2 :ancestorOf :c1 .\n"));
	}

	@Test
	public void explainPropertyInferences() throws IOException {
		// zoo covers a domain, an inverse, a subproperty, an existential with a domain, a property
		// chain, two rules, and a chain whose first step is an inverse.
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "zoo", "--",
		    trig("<tag:drasator:api:context:schema> {\n:feeds rdfs:domain :Keeper .\n:hasPart owl:inverseOf :partOf .\n:mother rdfs:subPropertyOf :parent .\n" +
		         ":Person rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :hasMother ; owl:someValuesFrom :Woman ] .\n:hasMother rdfs:domain :Child .\n:grand owl:propertyChainAxiom ( :parent :parent ) .\n" +
		         "[] a <tag:drasator:api:rule:SPARQLRule> ; <tag:drasator:api:rule:content> \"\"\"" +
		         "prefix : <urn:test:> IF { ?x :feeds ?y . ?y a :Cat } THEN { ?x a :CatPerson }\"\"\" .\n" +
		         "[] a <tag:drasator:api:rule:SPARQLRule> ; <tag:drasator:api:rule:content> \"\"\"" +
		         "prefix : <urn:test:> IF { ?x :uncle ?y . ?y :uncle ?z } THEN { ?x :greatUncle ?z }\"\"\" .\n" +
		         ":uncle owl:propertyChainAxiom ( [ owl:inverseOf :hasKid ] :brother ) .\n}\n" +
		         ":ann :feeds :tom .\n:zoo :hasPart :cage1 .\n:eve :mother :kim .\n:cleo :feeds :whiskers .\n:whiskers a :Cat .\n:per1 a :Person .\n:a1 :parent :a2 .\n:a2 :mother :a3 .\n:p1 :hasKid :k1 ; :brother :u1 .\n:p2 :hasKid :u1 ; :brother :u2 .\n").toString());
		// the inference, then the asserted facts its proof needs besides the axiom or rule
		final String[][] aCases = { { ":ann a :Keeper", ":ann :feeds :tom" }, { ":cage1 :partOf :zoo", ":zoo :hasPart :cage1" },
		                            { ":eve :parent :kim", ":eve :mother :kim" }, { ":cleo a :CatPerson", ":cleo :feeds :whiskers", ":whiskers a :Cat" },
		                            { ":a1 :grand :a3", ":a1 :parent :a2" } };
		// Each case is an inference followed by the asserted facts its proof must show.
		for (String[] aCase : aCases) {
			// Prefixed names become full IRIs for the command line, so :ann a :Keeper is sent as
			// <urn:test:ann> a <urn:test:Keeper>.
			final String aProof = drasator("reasoning", "explain", db("zoo"), aCase[0].replaceAll(":(\\w+)", "<urn:test:$1>"));
			// Only indented ASSERTED lines split the text. A case of n entries needs n of them:
			// its n−1 facts plus the axiom or rule. For example, :ann a :Keeper has two entries,
			// so it must split into three pieces.
			assertTrue(aProof, aProof.startsWith("INFERRED " + aCase[0] + " .\n") && aProof.split("\n  ASSERTED ").length == aCase.length + 1);
			for (int i = 1; i < aCase.length; i++) {
				// Each listed fact must appear as an indented ASSERTED line ending in " .".
				assertTrue(aProof, aProof.contains("\n  ASSERTED " + aCase[i] + " .\n"));
			}
		}
		// a rule over two inferences of the chain: each with its own links
		final String aGreat = drasator("reasoning", "explain", db("zoo"), "<urn:test:k1> <urn:test:greatUncle> <urn:test:u2>");
		// k1 is an uncle-of-uncle: k1 uncle u1 through p1, and u1 uncle u2 through p2. The second
		// link shows as an indented INFERRED line, with p2's brother fact among its assertions.
		assertTrue(aGreat, aGreat.contains("\n  INFERRED :u1 :uncle :u2 .\n") && aGreat.contains("ASSERTED :p2 :brother :u2 .\n"));
		// through an existential: per1, a Person, has some mother, so is in the domain of :hasMother
		final String aSome = drasator("reasoning", "explain", db("zoo"), "<urn:test:per1> a <urn:test:Child>");
		assertTrue(aSome, aSome.contains("ASSERTED :per1 a :Person .\n"));
		// Under reasoning, a schema query answers the told domain of feeds.
		assertEquals("p\nurn:test:feeds\n", drasator("query", "execute", "--reasoning", "-f", "CSV", db("zoo"), "select ?p { ?p <http://www.w3.org/2000/01/rdf-schema#domain> <urn:test:Keeper> }"));
		final String aPlan = drasator("reasoning", "undo", db("zoo"), "<urn:test:ann> a <urn:test:Keeper>");
		// undo lists only asserted data to delete: the feeds fact, and not the domain axiom.
		assertTrue(aPlan, aPlan.contains(":ann :feeds :tom") && !aPlan.contains("rdfs:domain"));
	}

	@Test
	public void sameAs() throws IOException {
		// with sameAs reasoning the facts of equal individuals join
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "same", "-o", "reasoning.sameas=ON", "--",
		    trig(":sa owl:sameAs :sb .\n:sa :name \"A\" .\n:sb :age 3 .\n").toString());
		// With reasoning.sameas=ON, name on sa and age on sb join into one row, and distinct
		// merges repeats across the equal individuals.
		assertEquals("n,a\nA,3\n", drasator("query", "execute", "--reasoning", "-f", "CSV", db("same"), "select distinct ?n ?a { ?x <urn:test:name> ?n ; <urn:test:age> ?a }"));
		// a constant answers for its equals, and each answer for all of them
		assertEquals("x,n\nurn:test:sa,A\nurn:test:sb,A\n",
		             drasator("query", "execute", "--reasoning", "-f", "CSV", db("same"), "select ?x ?n { ?x <urn:test:name> ?n . <urn:test:sb> <urn:test:name> ?n } order by ?x"));
		// equalities inferred from an inverse functional and a functional property answer owl:sameAs patterns
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "sameFull", "-o", "reasoning.sameas=FULL", "reasoning.type=SL", "--",
		    trig("<tag:drasator:api:context:schema> {\n:ssn a owl:DatatypeProperty, owl:InverseFunctionalProperty .\n:mother a owl:ObjectProperty, owl:FunctionalProperty .\n}\n" +
		         ":sa :ssn \"123\" ; :name \"A\" .\n:sb :ssn \"123\" .\n:sc :ssn \"456\" ; :name \"C\" .\n:sd :ssn \"456\" .\n:kid :mother :m1 , :m2 .\n:m1 :name \"M1\" .\n").toString());
		// In sameFull, sa and sb share the inverse functional ssn "123", and sc and sd share
		// "456". kid's functional mother makes m1 and m2 equal. Each pair gives four rows, each
		// member equal to itself and to the other, twelve rows in all.
		assertEquals("x,y\nurn:test:m1,urn:test:m1\nurn:test:m1,urn:test:m2\nurn:test:m2,urn:test:m1\nurn:test:m2,urn:test:m2\n" +
		             "urn:test:sa,urn:test:sa\nurn:test:sa,urn:test:sb\nurn:test:sb,urn:test:sa\nurn:test:sb,urn:test:sb\n" +
		             "urn:test:sc,urn:test:sc\nurn:test:sc,urn:test:sd\nurn:test:sd,urn:test:sc\nurn:test:sd,urn:test:sd\n",
		             drasator("query", "execute", "--reasoning", "-f", "CSV", db("sameFull"), "select ?x ?y { ?x <http://www.w3.org/2002/07/owl#sameAs> ?y } order by ?x ?y"));
		// the last class of an axiom too: sd has the name of sc
		assertEquals("n\nC\n", drasator("query", "execute", "--reasoning", "-f", "CSV", db("sameFull"), "select ?n { <urn:test:sd> <urn:test:name> ?n }"));
	}

	@Test
	public void explainInTransaction() {
		// The connection to reason is opened with reasoning turned on through its configuration.
		try (Connection aConn = configuration("reason").reasoning(true).connect()) {
			aConn.begin();
			// frank's Student type exists only inside this transaction, and the explanation is
			// asked before rollback. So the asserted part of the proof must contain this
			// uncommitted statement.
			aConn.add().statement(Values.iri("urn:test:frank"), RDF.TYPE, Values.iri("urn:test:Student"));
			final Proof aProof = aConn.as(ReasoningConnection.class)
			                          .explain(Axioms.fromStatements(Collections.singleton(
				                          Values.statement(Values.iri("urn:test:frank"), RDF.TYPE, Values.iri("urn:test:Person")))))
			                          .proof();
			// Rolled back, so reason's data stays as it was created.
			aConn.rollback();
			assertTrue(String.valueOf(aProof), Iterables.contains(aProof.getStatements(ProofType.ASSERTED),
			                                                      Values.statement(Values.iri("urn:test:frank"), RDF.TYPE, Values.iri("urn:test:Student"))));
		}
	}

	@Test
	public void schemaQueries() throws IOException {
		try (AdminConnection aAdmin = admin()) {
			// tbox extends the shared schema with a data property age and a class Ghost equivalent
			// to owl:Nothing.
			aAdmin.newDatabase("tbox").create(trig("<tag:drasator:api:context:schema> {\n" + SCHEMA + ":age a owl:DatatypeProperty .\n" +
			                                       ":Ghost owl:equivalentClass owl:Nothing .\n}\n" + DATA));
		}
		try (Connection aConn = configuration("tbox").reasoning(true).connect()) {
			final ReasoningConnection aReasoning = aConn.as(ReasoningConnection.class);
			assertTrue(aReasoning.getClasses().toString(), aReasoning.getClasses().contains(Values.iri("urn:test:Student")));
			assertTrue(aReasoning.getObjectProperties().toString(), aReasoning.getObjectProperties().contains(Values.iri("urn:test:knows")));
			assertTrue(aReasoning.getDataProperties().toString(), aReasoning.getDataProperties().contains(Values.iri("urn:test:age")));
			// Ghost, being equivalent to owl:Nothing, is the unsatisfiable class, while Student is
			// satisfiable.
			assertTrue(aReasoning.getUnsatisfiableClasses().toString(), aReasoning.getUnsatisfiableClasses().contains(Values.iri("urn:test:Ghost")));
			assertFalse(aReasoning.isSatisfiable(Values.iri("urn:test:Ghost")));
			assertTrue(aReasoning.isSatisfiable(Values.iri("urn:test:Student")));
		}
	}

	@Test
	public void undo() {
		final String aPlan = drasator("reasoning", "undo", db("reason"), "<urn:test:bob> a <urn:test:Person>");
		// bob is a Person only through his asserted Professor type, so the plan deletes that fact.
		assertTrue(aPlan, aPlan.contains("DELETE DATA") && aPlan.contains("bob") && aPlan.contains("Professor"));
	}

	@Test
	public void axiomOfSeveralStatements() throws IOException {
		// one axiom written as four statements: a subclass of a restriction
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "create", "-n", "restriction", "--",
		    trig("<tag:drasator:api:context:schema> {\n:Person rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :hasMother ; owl:someValuesFrom :Woman ] .\n}\n").toString());
		// The axiom is one subClassOf statement whose object is a blank restriction node, four
		// triples in all. explain prints it in the "some" form.
		final String aAxiom = "<urn:test:Person> <http://www.w3.org/2000/01/rdf-schema#subClassOf> [ a <http://www.w3.org/2002/07/owl#Restriction> ; " +
		                      "<http://www.w3.org/2002/07/owl#onProperty> <urn:test:hasMother> ; <http://www.w3.org/2002/07/owl#someValuesFrom> <urn:test:Woman> ]";
		final String aProof = drasator("reasoning", "explain", db("restriction"), aAxiom);
		assertTrue(aProof, aProof.contains("ASSERTED :Person rdfs:subClassOf (:hasMother some :Woman)"));
		final String aPlan = drasator("reasoning", "undo", db("restriction"), aAxiom);
		// undo removes the whole restriction, so its someValuesFrom triple is in the plan.
		assertTrue(aPlan, aPlan.contains("DELETE DATA") && aPlan.contains("owl:someValuesFrom :Woman"));
	}

	@Test
	public void schemaInConnectionString() {
		// A schema=default option in the URL alone yields the same entailed Person answers that
		// --reasoning gives.
		assertEquals("p\nurn:test:alice\nurn:test:bob\nurn:test:carol\n",
		             drasator("query", "execute", "-f", "CSV", db("reason") + ";schema=default", "select ?p { ?p a <urn:test:Person> } order by ?p"));
	}

	@Test
	public void namedSchemaConsistencyAndExplain() throws IOException {
		// The plain schema holds SCHEMA without the disjointness, loaded into a graph of clash.
		// Against it clash is consistent, and explain --inconsistency prints the consistent
		// message.
		drasator("data", "add", "-g", "urn:test:plain", db("clash"), trig(SCHEMA).toString());
		drasator("reasoning", "schema", "--add", "plain", "--graphs", "urn:test:plain", "--", db("clash"));
		assertEquals("Consistent: true", drasator("reasoning", "consistency", "--schema", "plain", db("clash")).trim());
		assertEquals("The database is consistent: there is no inconsistency to explain.",
		             drasator("reasoning", "explain", "--inconsistency", "--schema", "plain", db("clash")).trim());
	}
}
