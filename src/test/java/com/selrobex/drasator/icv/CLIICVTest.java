package com.selrobex.drasator.icv;

import com.selrobex.drasator.ServerTestBase;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DatabaseOptions.TransactionIsolation;
import com.selrobex.drasator.cli.CLI;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.selrobex.drasator.reasoning.CLIReasoningTest.db;
import static com.selrobex.drasator.reasoning.CLIReasoningTest.drasator;
import static com.selrobex.drasator.reasoning.CLIReasoningTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code icv} groups of {@code drasator} and {@code drasator-admin}, run in process as a user types them against
 * the running server: constraints added and checked, violations explained, and guard mode.
 */
public class CLIICVTest extends ServerTestBase {

	/**
	 * Every student has an advisor who is a professor.
	 */
	private static final String CONSTRAINT = "@prefix : <urn:test:> .\n" +
	                                         "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n" +
	                                         "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n" +
	                                         ":Student rdfs:subClassOf [ a owl:Restriction ; owl:onProperty :advisor ; owl:someValuesFrom :Professor ] .\n";

	/**
	 * The same as a SHACL shape: every student has an advisor.
	 */
	private static final String SHAPE = "@prefix : <urn:test:> .\n" +
	                                    "@prefix sh: <http://www.w3.org/ns/shacl#> .\n" +
	                                    ":StudentShape a sh:NodeShape ; sh:targetClass :Student ; sh:property [ sh:path :advisor ; sh:minCount 1 ] .\n";

	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":alice a :Student ; :advisor :bob .\n" +
	                                   ":bob a :Professor .\n" +
	                                   ":erin a :Student .\n";

	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase("icv").create(turtle(DATA));
			aAdmin.newDatabase("icv2").create(turtle(DATA));
			aAdmin.newDatabase("icv3").create(turtle(DATA));
			aAdmin.newDatabase("shapes").create(turtle(DATA));
			aAdmin.newDatabase("reasoned").create(turtle("<urn:test:erin> a <urn:test:Student> ; <urn:test:supervisor> <urn:test:bob> .\n" +
			                                             "<urn:test:bob> a <urn:test:Professor> .\n"));
			aAdmin.newDatabase("guard")
			      .set(DatabaseOptions.TRANSACTION_ISOLATION, TransactionIsolation.SERIALIZABLE)
			      .set(ICVOptions.ICV_ENABLED, true)
			      .create();
		}
	}

	/**
	 * {@code drasator-admin ARGS}: its icv commands take the database's connection string.
	 */
	static String drasatorAdmin(final String... theArgs) {
		return run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, theArgs);
	}

	@Test
	public void addValidateExplain() throws IOException {
		assertTrue(drasatorAdmin("icv", "add", db("icv"), turtle(CONSTRAINT).toString()).startsWith("Successfully added constraints"));
		final String aInvalid = drasator("icv", "validate", db("icv"));
		assertTrue(aInvalid, aInvalid.startsWith("Data is NOT valid."));
		final String aProof = drasator("icv", "explain", db("icv"));
		assertTrue(aProof, aProof.contains("erin"));
		assertFalse(aProof, aProof.contains("alice"));
	}

	@Test
	public void guardMode() throws IOException {
		drasatorAdmin("icv", "add", db("guard"), turtle(CONSTRAINT).toString());
		run(CLI.instance(), 1, "data", "add", "-g", "urn:test:g", db("guard"), turtle("<urn:test:erin> a <urn:test:Student> .\n").toString());
		drasator("data", "add", "-g", "urn:test:g", db("guard"), turtle(DATA.replace(":erin a :Student .\n", "")).toString());
		assertEquals("Data is valid.", drasator("icv", "validate", db("guard")).trim());
	}

	@Test
	public void removeDropExport() throws IOException {
		final String aFile = turtle(CONSTRAINT).toString();
		drasatorAdmin("icv", "add", db("icv2"), aFile);
		final String aExport = drasator("icv", "export", db("icv2"));
		assertTrue(aExport, aExport.contains(":Student rdfs:subClassOf (:advisor some :Professor)"));
		// the format names the help lists, as well as MIME types
		assertTrue(drasator("icv", "export", "-f", "TURTLE", db("icv2")).contains("owl:someValuesFrom :Professor"));
		assertTrue(drasatorAdmin("icv", "remove", db("icv2"), aFile).startsWith("Successfully removed constraints"));
		assertTrue(run(CLI.instance(), 1, "icv", "export", db("icv2")).contains("has no integrity constraints"));
		drasatorAdmin("icv", "add", db("icv2"), aFile);
		drasatorAdmin("icv", "drop", db("icv2"));
		assertEquals("Data is valid.", drasator("icv", "validate", db("icv2")).trim());
	}

	@Test
	public void convertReportFix() throws IOException {
		final String aFile = turtle(CONSTRAINT).toString();
		final String aQuery = drasator("icv", "convert", db("icv"), aFile);
		assertTrue(aQuery, aQuery.contains("Query:") && aQuery.toLowerCase().contains("select"));
		// a shape has no SPARQL form: the server's refusal comes back, not an empty query
		final String aShapeQuery = run(CLI.instance(), 1, "icv", "convert", db("icv"), turtle(SHAPE).toString());
		assertTrue(aShapeQuery, aShapeQuery.contains("cannot be converted to SPARQL"));
		final String aReport = drasator("icv", "report", db("icv"), turtle(SHAPE).toString());
		assertTrue(aReport, aReport.contains("conforms") && aReport.contains("erin"));
		// -l 1 gives one result, though alice's advisor breaks two property shapes
		final String aLimited = drasator("icv", "report", "-l", "1", db("icv"),
		                                 turtle(SHAPE.replace("sh:minCount 1 ]", "sh:class :Student ] , [ sh:path :advisor ; sh:nodeKind sh:Literal ]")).toString());
		assertEquals(aLimited, 1, aLimited.split("sh:ValidationResult").length - 1);
		// advisors are students: bob is not one
		final String aFix = drasator("icv", "fix", db("icv"), turtle("<urn:test:advisor> <http://www.w3.org/2000/01/rdf-schema#range> <urn:test:Student> .\n").toString());
		assertTrue(aFix, aFix.contains("# Repair plan 1") && aFix.matches("(?s).*(DELETE DATA \\{\\s*:alice :advisor :bob|INSERT DATA \\{\\s*:bob a :Student).*"));
	}

	@Test
	public void fixExistential() throws IOException {
		// erin has no advisor: a plan removes her type, another adds an advisor who is a professor (one action)
		final String aFix = drasator("icv", "fix", "--limit", "2", db("icv"), turtle(CONSTRAINT).toString());
		assertTrue(aFix, aFix.matches("(?s).*DELETE DATA \\{\\s*:erin a :Student.*"));
		assertTrue(aFix, aFix.matches("(?s).*INSERT DATA \\{[^}]*:erin :advisor drasator:variable:x0 \\.[^}]*\\};.*")
		                 && aFix.matches("(?s).*INSERT DATA \\{[^}]*drasator:variable:x0 a :Professor \\.[^}]*\\};.*"));
	}

	@Test
	public void fixWithoutViolations() throws IOException {
		// alice's advisor bob is a professor
		final String aFix = drasator("icv", "fix", db("icv"), turtle("<urn:test:advisor> <http://www.w3.org/2000/01/rdf-schema#range> <urn:test:Professor> .\n").toString());
		assertEquals("No violations found: there is nothing to fix.", aFix.trim());
	}

	@Test
	public void maxCardinality() throws IOException {
		// at most one advisor: alice has two
		drasator("data", "add", db("icv2"), turtle("<urn:test:alice> <urn:test:advisor> <urn:test:carol> .\n").toString());
		final String aProof = drasator("icv", "explain", db("icv2"), turtle(CONSTRAINT.replace("owl:someValuesFrom :Professor", "owl:maxCardinality 1")).toString());
		assertTrue(aProof, aProof.contains("ASSERTED :alice :advisor :carol") && aProof.contains("ASSERTED :alice :advisor :bob"));
	}

	@Test
	public void reportSimpleTarget() throws IOException {
		// students are persons by a subclass statement of the data: a simple target takes the typed persons only
		drasator("data", "add", db("icv2"), turtle("<urn:test:Student> <http://www.w3.org/2000/01/rdf-schema#subClassOf> <urn:test:Person> .\n").toString());
		final String aShape = turtle(SHAPE.replace("sh:targetClass :Student", "sh:targetClass :Person")).toString();
		assertTrue(drasator("icv", "report", db("icv2"), aShape).contains("erin"));
		assertTrue(drasator("icv", "report", "--simple-target", db("icv2"), aShape).contains("sh:conforms true"));
	}

	@Test
	public void validateWithReasoning() throws IOException {
		// erin's supervisor, a professor, is her advisor by reasoning
		drasator("data", "add", "-g", "tag:drasator:api:context:schema", db("reasoned"),
		         turtle("<urn:test:supervisor> <http://www.w3.org/2000/01/rdf-schema#subPropertyOf> <urn:test:advisor> .\n").toString());
		final String aFile = turtle(CONSTRAINT).toString();
		assertTrue(drasator("icv", "validate", db("reasoned"), aFile).startsWith("Data is NOT valid."));
		assertEquals("Data is valid.", drasator("icv", "validate", "-r", db("reasoned"), aFile).trim());
	}

	@Test
	public void validateSparqlConstraintInGraphs() throws IOException {
		// a student without an advisor: erin in the default graph, none in the named graph
		final String aFile = turtle("[] <tag:drasator:api:icv:query> \"SELECT ?s { ?s a <urn:test:Student> FILTER NOT EXISTS { ?s <urn:test:advisor> ?a } }\" .\n").toString();
		drasator("data", "add", "-g", "urn:test:g", db("icv3"), turtle("<urn:test:dave> a <urn:test:Student> ; <urn:test:advisor> <urn:test:bob> .\n").toString());
		assertTrue(drasator("icv", "validate", db("icv3"), aFile).startsWith("Data is NOT valid."));
		assertEquals("Data is valid.", drasator("icv", "validate", "-g", "urn:test:g", "--", db("icv3"), aFile).trim());
	}

	@Test
	public void explainShapes() throws IOException {
		drasatorAdmin("icv", "add", db("shapes"), turtle(SHAPE).toString());
		final String aProof = drasator("icv", "explain", db("shapes"));
		assertTrue(aProof, aProof.contains("erin"));
		assertFalse(aProof, aProof.contains("alice"));
	}

	@Test
	public void reportPatternOnIri() throws IOException {
		// sh:pattern matches an IRI value by its string: alice's advisor :bob conforms
		final String aReport = drasator("icv", "report", db("icv"), turtle(SHAPE.replace("sh:minCount 1", "sh:pattern \"^urn:test:b\"")).toString());
		assertTrue(aReport, aReport.contains("sh:conforms true"));
	}

	/**
	 * Guard mode set from {@code drasator-admin} in a JVM of its own (only what the client loads is loaded); an
	 * online that fails for it (no SERIALIZABLE isolation) leaves the database offline.
	 */
	@Test
	public void guardModeOptions() throws Exception {
		adminProcess("db", "create", "-n", "guard2", "-o", "icv.enabled=true", "transaction.isolation=SERIALIZABLE");
		assertTrue(adminProcess("metadata", "get", "-o", "icv.enabled", "--", "guard2").contains("true"));
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "offline", "icv3");
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "metadata", "set", "-o", "icv.enabled=true", "--", "icv3");
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 1, "--server", serverURL(), "db", "online", "icv3");
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "metadata", "set", "-o", "icv.enabled=false", "--", "icv3");
		run(com.selrobex.drasator.cli.admin.CLI.instance(), 0, "--server", serverURL(), "db", "online", "icv3");
	}

	private static String adminProcess(final String... theArgs) throws IOException, InterruptedException {
		final java.util.List<String> aCommand = new java.util.ArrayList<>(java.util.Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-Ddrasator.home=" + home.getAbsolutePath(),
			"-cp", System.getProperty("java.class.path"), com.selrobex.drasator.cli.admin.CLI.class.getName(), "--server", serverURL()));
		aCommand.addAll(java.util.Arrays.asList(theArgs));
		final Process aProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).start();
		final String aOut = new String(com.google.common.io.ByteStreams.toByteArray(aProcess.getInputStream()), java.nio.charset.StandardCharsets.UTF_8);
		assertEquals(aOut, 0, aProcess.waitFor());
		return aOut;
	}
}
