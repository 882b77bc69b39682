package com.selrobex.drasator.cli;

import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.admin.AdminConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The {@code data} and {@code namespace} groups of {@code drasator}, run as a user types them against the running
 * server: add (formats, compression, named graphs), remove, size, export, obfuscate, model; namespace add, list,
 * export, import, remove.
 */
public class CLIDataTest extends CLIServerTestBase {

	/**
	 * Five statements: alice has a type, a knows link and a name; bob has a type and a name. The
	 * counts of 5 in the tests below come from this, and the 6 of "export" is these five plus
	 * carol.
	 */
	private static final String DATA = "@prefix : <urn:test:> .\n" +
	                                   ":alice a :Person ; :knows :bob ; :name \"Alice\" .\n" +
	                                   ":bob a :Person ; :name \"Bob\" .\n";

	/**
	 * Seven statements: one for the Person class, and three each for name and knows (type, domain,
	 * range). modelInputLimitAndGraphs relies on that 7 for its limits of 3 and 100.
	 */
	private static final String SCHEMA = "@prefix : <urn:test:> .\n" +
	                                     "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n" +
	                                     "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n" +
	                                     "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n" +
	                                     ":Person a owl:Class .\n" +
	                                     ":name a owl:DatatypeProperty ; rdfs:domain :Person ; rdfs:range xsd:string .\n" +
	                                     ":knows a owl:ObjectProperty ; rdfs:domain :Person ; rdfs:range :Person .\n";

	/**
	 * A node shape for Person with two property constraints. It is stored in the urn:shapes graph
	 * of "model" and added to "shapes" by icv add, so modelFromShacl can read shapes from either
	 * place.
	 */
	private static final String SHAPES = "@prefix : <urn:test:> .\n" +
	                                     "@prefix sh: <http://www.w3.org/ns/shacl#> .\n" +
	                                     "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n" +
	                                     ":PersonShape a sh:NodeShape ; sh:targetClass :Person ;\n" +
	                                     "  sh:property [ sh:path :name ; sh:datatype xsd:string ; sh:maxCount 1 ] ;\n" +
	                                     "  sh:property [ sh:path :knows ; sh:class :Person ] .\n";

	/**
	 * Runs once for the class, so a database created here keeps what earlier tests wrote; each
	 * write test therefore has a name of its own.
	 */
	@BeforeClass
	public static void createDatabases() throws Exception {
		try (AdminConnection aAdmin = admin()) {
			// The names trix, rdfjson and binary match aFormat.toLowerCase() in the export round
			// trip. bnodes and bnodes2 are the source and target of the blank-node check.
			for (String aDb : new String[] { "add", "compressed", "named", "remove", "ns", "graphs", "trix", "rdfjson", "binary", "bnodes", "bnodes2" }) {
				aAdmin.newDatabase(aDb).create();
			}
			// export is created with DATA in its default graph. turtle comes from the base class.
			aAdmin.newDatabase("export").create(turtle(DATA));
			aAdmin.newDatabase("model").create();
			aAdmin.newDatabase("shapes").create();
		}
		try (Connection aConn = connect("export")) {
			aConn.begin();
			// carol goes into urn:g1, so export holds 5 default statements plus 1 named one. That
			// is the "6 triples" of size --exact and the reason the default-graph export has no
			// Carol.
			aConn.add().io().context(com.drasator.stark.Values.iri("urn:g1")).format(com.drasator.stark.io.RDFFormats.TURTLE)
			     .stream(new java.io.ByteArrayInputStream("<urn:test:carol> <urn:test:name> \"Carol\" .".getBytes(StandardCharsets.UTF_8)));
			// Without the commit the statement would not be visible to the later connections that
			// the tests open.
			aConn.commit();
		}
		// Schema and shapes sit in separate named graphs so that -g can pick one of them as the
		// model input.
		try (Connection aConn = connect("model")) {
			aConn.begin();
			aConn.add().io().context(com.drasator.stark.Values.iri("urn:schema")).format(com.drasator.stark.io.RDFFormats.TURTLE)
			     .stream(new java.io.ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)));
			aConn.add().io().context(com.drasator.stark.Values.iri("urn:shapes")).format(com.drasator.stark.io.RDFFormats.TURTLE)
			     .stream(new java.io.ByteArrayInputStream(SHAPES.getBytes(StandardCharsets.UTF_8)));
			aConn.commit();
		}
	}

	/**
	 * Opens a fresh connection per call and closes it through try-with-resources. This way it sees
	 * whatever the CLI committed before it.
	 */
	private static boolean ask(final String theDb, final String theQuery) {
		try (Connection aConn = connect(theDb)) {
			return aConn.ask(theQuery).execute();
		}
	}

	/**
	 * Wraps theWhere in a count(*) select and reads ?c of the single result row as a long. Where
	 * named-graph statements must be counted too, callers pass a union with graph ?g, as remove
	 * does.
	 */
	private static long count(final String theDb, final String theWhere) {
		try (Connection aConn = connect(theDb);
		     SelectQueryResult aResult = aConn.select("select (count(*) as ?c) { " + theWhere + " }").execute()) {
			return com.drasator.stark.Literal.longValue((com.drasator.stark.Literal) aResult.next().get("c"));
		}
	}

	/**
	 * Gives the distinct named graphs that hold any statement with theSubject as subject. A
	 * subject held only in the default graph gives an empty set, which addIntoNamedGraphs checks
	 * for carol.
	 */
	private static Set<String> graphsOf(final String theDb, final String theSubject) {
		try (Connection aConn = connect(theDb);
		     SelectQueryResult aResult = aConn.select("select distinct ?g { graph ?g { <" + theSubject + "> ?p ?o } }").execute()) {
			return aResult.stream().map(b -> b.get("g").toString()).collect(Collectors.toSet());
		}
	}

	private static byte[] gzip(final String theText) throws IOException {
		final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
		// Closing the GZIP stream before toByteArray writes the gzip trailer. Reading the bytes
		// inside the try would give a truncated stream.
		try (GZIPOutputStream aOut = new GZIPOutputStream(aBytes)) {
			aOut.write(theText.getBytes(StandardCharsets.UTF_8));
		}
		return aBytes.toByteArray();
	}

	/**
	 * Each file's format is taken from its extension, and .nt.gz is also decompressed. The
	 * expected 8 is 5 from the Turtle file plus one statement each from the other three.
	 */
	@Test
	public void addFilesOfSeveralFormats() throws Exception {
		final Path aTurtle = file("a.ttl", DATA);
		final Path aNTriplesGz = file("b.nt.gz", gzip("<urn:test:carol> <urn:test:name> \"Carol\" .\n"));
		final Path aRdfXml = file("c.rdf", "<?xml version=\"1.0\"?>\n" +
		                                   "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:t=\"urn:test:\">\n" +
		                                   "  <rdf:Description rdf:about=\"urn:test:dave\"><t:name>Dave</t:name></rdf:Description>\n" +
		                                   "</rdf:RDF>\n");
		final Path aJsonLd = file("d.jsonld", "{\"@id\": \"urn:test:erin\", \"urn:test:name\": \"Erin\"}");

		// All four files go in one invocation, and the output reports a single committed
		// transaction.
		final String aOut = drasator("data", "add", db("add"), aTurtle.toString(), aNTriplesGz.toString(), aRdfXml.toString(), aJsonLd.toString());
		assertTrue(aOut, aOut.contains("Transaction committed"));

		assertEquals(8, count("add", "?s ?p ?o"));
		assertTrue(ask("add", "ask { <urn:test:alice> <urn:test:knows> <urn:test:bob> }"));
		assertTrue(ask("add", "ask { <urn:test:carol> <urn:test:name> \"Carol\" }"));
		assertTrue(ask("add", "ask { <urn:test:dave> <urn:test:name> \"Dave\" }"));
		assertTrue(ask("add", "ask { <urn:test:erin> <urn:test:name> \"Erin\" }"));
	}

	@Test
	public void addWithFormatAndCompressionGiven() throws Exception {
		// The name data.bin gives no hint of format or compression, so both are passed as options.
		final Path aFile = file("data.bin", gzip(DATA));
		drasator("data", "add", "-f", "TURTLE", "--compression", "GZIP", db("compressed"), aFile.toString());
		assertEquals(5, count("compressed", "?s ?p ?o"));

		// --remove-all clears the database first, in the same transaction
		drasator("data", "add", "--remove-all", db("compressed"), file("one.nt", "<urn:test:x> <urn:test:y> <urn:test:z> .\n").toString());
		// 1 rather than 6: the five earlier statements were removed before the new one was added.
		assertEquals(1, count("compressed", "?s ?p ?o"));
	}

	@Test
	public void addIntoNamedGraphs() throws Exception {
		// -g puts every file of this call into urn:g1, so alice's only graph is urn:g1.
		drasator("data", "add", "-g", "urn:g1", db("named"), file("a.ttl", DATA).toString());
		assertEquals(ImmutableSet.of("urn:g1"), graphsOf("named", "urn:test:alice"));

		// files after @graph go into that graph, those before it into the default graph
		drasator("data", "add", db("named"),
		         file("c.ttl", "<urn:test:carol> <urn:test:name> \"Carol\" .").toString(),
		         "@urn:g2", file("d.ttl", "<urn:test:dave> <urn:test:name> \"Dave\" .").toString());
		// carol came before any @graph argument, so she has no named graph, yet the ask below
		// still finds her in the default graph.
		assertTrue(graphsOf("named", "urn:test:carol").isEmpty());
		assertTrue(ask("named", "ask { <urn:test:carol> <urn:test:name> \"Carol\" }"));
		assertEquals(ImmutableSet.of("urn:g2"), graphsOf("named", "urn:test:dave"));
	}

	@Test
	public void remove() throws Exception {
		final Path aData = file("a.ttl", DATA);
		// DATA lands in the default graph and carol in urn:g1 through the @urn:g1 marker.
		drasator("data", "add", db("remove"), aData.toString(), "@urn:g1", file("g.ttl", "<urn:test:carol> <urn:test:name> \"Carol\" .").toString());
		drasator("data", "add", db("remove"), file("x.ttl", "<urn:test:x> <urn:test:y> <urn:test:z> .").toString());
		// 7 = 5 from DATA + carol in urn:g1 + the x y z statement.
		assertEquals(7, count("remove", "{ ?s ?p ?o } union { graph ?g { ?s ?p ?o } }"));

		// the statements of a file
		final String aOut = drasator("data", "remove", db("remove"), aData.toString());
		assertTrue(aOut, aOut.contains("Transaction committed"));
		assertFalse(ask("remove", "ask { <urn:test:alice> ?p ?o }"));
		assertTrue(ask("remove", "ask { <urn:test:x> <urn:test:y> <urn:test:z> }"));

		// a named graph
		drasator("data", "remove", "-g", "urn:g1", db("remove"));
		assertTrue(graphsOf("remove", "urn:test:carol").isEmpty());

		// all
		drasator("data", "remove", "--all", db("remove"));
		// --all empties the named graphs as well as the default graph; the union count covers
		// both.
		assertEquals(0, count("remove", "{ ?s ?p ?o } union { graph ?g { ?s ?p ?o } }"));

		// nothing to remove is refused
		assertTrue(drasatorFails("data", "remove", db("remove")).contains("No files to remove were given."));
	}

	@Test
	public void size() {
		// 6 = 5 default + 1 in urn:g1. The line separator is normalised so the comparison also
		// holds where it is \r\n.
		assertEquals("6 triples\n", drasator("data", "size", "--exact", db("export")).replace(System.lineSeparator(), "\n"));
		final String aOut = drasator("data", "size", db("export"));
		// Without --exact the size is an estimate, so only the shape of the line is checked.
		assertTrue(aOut, aOut.matches("\\d+ triples \\(estimated\\)\\s*"));
	}

	@Test
	public void export() throws Exception {
		// default graph, Turtle, to standard output
		final String aTurtle = drasator("data", "export", db("export"));
		assertTrue(aTurtle, aTurtle.contains(":alice :knows :bob ."));
		// The default export covers only the default graph, so carol in urn:g1 is absent.
		assertFalse(aTurtle, aTurtle.contains("Carol"));

		// N-Triples
		final String aNTriples = drasator("data", "export", "--format", "NTRIPLES", db("export"));
		assertTrue(aNTriples, aNTriples.contains("<urn:test:alice> <urn:test:knows> <urn:test:bob> ."));
		// One line per statement: the 5 statements of the default graph.
		assertEquals(aNTriples, 5, aNTriples.trim().split("\n").length);

		// a chosen named graph, TriG
		final String aTrig = drasator("data", "export", "--format", "TRIG", "-g", "urn:g1", "--", db("export"));
		assertTrue(aTrig, aTrig.contains("urn:g1") && aTrig.contains("Carol"));
		assertFalse(aTrig, aTrig.contains("urn:test:alice"));

		// several graphs in one value, as the -g help shows
		final String aBoth = drasator("data", "export", "--format", "NQUADS", "-g", "urn:g1 DEFAULT", "--", db("export"));
		assertTrue(aBoth, aBoth.contains("Carol") && aBoth.contains("<urn:test:alice> <urn:test:knows> <urn:test:bob> ."));

		// all graphs, N-Quads
		final String aAll = drasator("data", "export", "--format", "NQUADS", "-g", "ALL", "--", db("export"));
		assertTrue(aAll, aAll.contains("<urn:test:carol> <urn:test:name> \"Carol\" <urn:g1> ."));
		assertTrue(aAll, aAll.contains("<urn:test:alice> <urn:test:knows> <urn:test:bob> ."));

		// to a gzipped file, the format and compression from its name
		final Path aFile = Files.createTempDirectory(home.toPath(), "export").resolve("all.nq.gz");
		// No --format is given; the output line shows NQUADS.gz taken from the all.nq.gz name.
		final String aExported = drasator("data", "export", "-g", "ALL", "--", db("export"), aFile.toString());
		assertTrue(aExported, aExported.startsWith("Exported data in NQUADS.gz to all.nq.gz"));
		final String aQuads;
		// Reading the file back through GZIPInputStream shows it really is compressed N-Quads.
		try (InputStream aIn = new GZIPInputStream(Files.newInputStream(aFile))) {
			aQuads = new String(ByteStreams.toByteArray(aIn), StandardCharsets.UTF_8);
		}
		assertTrue(aQuads, aQuads.contains("<urn:test:carol> <urn:test:name> \"Carol\" <urn:g1> ."));
		assertTrue(aQuads, aQuads.contains("<urn:test:alice> <urn:test:knows> <urn:test:bob>"));
		// --compression with the compression the name gives: the format is compressed once
		final String aAgain = drasator("data", "export", "--compression", "gzip", "-g", "ALL", "--", db("export"), aFile.toString());
		assertTrue(aAgain, aAgain.startsWith("Exported data in NQUADS.gz to all.nq.gz"));

		// PRETTY_TURTLE groups the statements of a subject
		final String aPretty = drasator("data", "export", "--format", "PRETTY_TURTLE", db("export"));
		assertTrue(aPretty, aPretty.contains(":alice a :Person ;"));

		// TriX, RDF/JSON and binary RDF, exported to a file and added into an empty database
		for (String aFormat : new String[] { "TRIX", "RDFJSON", "BINARY" }) {
			final Path aData = Files.createTempDirectory(home.toPath(), "export").resolve("data");
			drasator("data", "export", "--format", aFormat, "-g", "ALL", "--", db("export"), aData.toString());
			drasator("data", "add", "--format", aFormat, db(aFormat.toLowerCase()), aData.toString());
			assertEquals(aFormat, "6 triples\n", drasator("data", "size", "--exact", db(aFormat.toLowerCase())).replace(System.lineSeparator(), "\n"));
		}

		// N-Quads with blank nodes the parser named ([ ] gives anon-genid-...-0) are read back
		drasator("data", "add", db("bnodes"), file("b.ttl", "<urn:test:a> <urn:test:p> [ <urn:test:q> 1 ] .").toString());
		final Path aNQuads = Files.createTempDirectory(home.toPath(), "export").resolve("data.nq");
		drasator("data", "export", "--format", "NQUADS", db("bnodes"), aNQuads.toString());
		// No format is given, so the .nq extension decides how the file is read.
		drasator("data", "add", db("bnodes2"), aNQuads.toString());
		assertEquals("2 triples\n", drasator("data", "size", "--exact", db("bnodes2")).replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void obfuscate() {
		final String aOut = drasator("data", "obfuscate", "--format", "NTRIPLES", db("export"));
		assertEquals(aOut, 5, aOut.trim().split("\n").length);
		assertFalse(aOut, aOut.contains("alice"));
		assertFalse(aOut, aOut.contains("Alice"));
	}

	@Test
	public void model() {
		// urn:test: has no prefix in the database: the types' namespace gets one
		final String aText = drasator("data", "model", "-g", "urn:schema", "--", db("model"));
		// The Turtle of export and model declares no prefix for urn:test:, so the text output
		// makes up ns0.
		assertTrue(aText, aText.startsWith("PREFIX ns0: <urn:test:>"));
		assertTrue(aText, aText.contains("Class ns0:Person"));
		assertTrue(aText, aText.contains("ns0:knows"));

		// With -f NTRIPLES the OWL output uses full IRIs, which is why the assertion spells out
		// rdf:type and owl:Class.
		final String aOwl = drasator("data", "model", "--output", "OWL", "-f", "NTRIPLES", "-g", "urn:schema", "--", db("model"));
		assertTrue(aOwl, aOwl.contains("<urn:test:Person> <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> <http://www.w3.org/2002/07/owl#Class>"));
		// --rdfs-domain-range holds without -f too
		final String aRdfs = drasator("data", "model", "--output", "OWL", "--rdfs-domain-range", "-g", "urn:schema", "--", db("model"));
		// The output holds rdfs:domain and no schema.org terms.
		assertTrue(aRdfs, aRdfs.contains("rdfs:domain") && !aRdfs.contains("schema.org"));

		final String aShacl = drasator("data", "model", "--output", "SHACL", "-f", "NTRIPLES", "-g", "urn:schema", "--", db("model"));
		assertTrue(aShacl, aShacl.contains("<http://www.w3.org/ns/shacl#NodeShape>"));
		assertTrue(aShacl, aShacl.contains("<urn:test:Person>"));

		final String aGraphQL = drasator("data", "model", "--output", "GraphQL", "-g", "urn:schema", "--", db("model"));
		assertTrue(aGraphQL, aGraphQL.contains("type Person"));

		final String aSql = drasator("data", "model", "--output", "SQL", "-f", "NTRIPLES", "-g", "urn:schema", "--", db("model"));
		assertTrue(aSql, aSql.contains("Person"));
	}

	@Test
	public void modelFromShacl() throws Exception {
		// the shapes stored by icv add, the ICV guard off
		drasatorAdmin("icv", "add", db("shapes"), file("shapes.ttl", SHAPES).toString());
		// --input SHACL with no -g reads the shapes stored by icv add.
		final String aText = drasator("data", "model", "--input", "SHACL", "--", db("shapes"));
		assertTrue(aText, aText.contains("Class ns0:Person") && aText.contains("ns0:knows ns0:Person"));

		// the shapes of a schema graph
		final String aSql = drasator("data", "model", "--input", "SHACL", "--output", "SQL", "-g", "urn:shapes", "--", db("model"));
		assertTrue(aSql, aSql.contains("sql:class <urn:test:Person>") && aSql.contains("sql:fieldName \"name\""));
	}

	@Test
	public void modelInputLimitAndGraphs() {
		// the schema graph holds 7 statements: a limit below that refuses the input, one above reads it
		final String aOver = drasatorFails("data", "model", "--input-limit", "3", "-g", "urn:schema", "--", db("model"));
		assertTrue(aOver, aOver.contains("input size limit"));
		assertTrue(drasator("data", "model", "--input-limit", "100", "-g", "urn:schema", "--", db("model")).contains("Person"));

		// a graph that holds no schema gives no classes
		assertFalse(drasator("data", "model", "-g", "urn:nothing", "--", db("model")).contains("Person"));
	}

	/**
	 * GraphML and GraphSON files added from a client of its own, read by the server (its Gremlin module registers their
	 * parsers; the client knows neither format).
	 */
	@Test
	public void addGraphMLAndGraphSON() throws Exception {
		// Two person nodes, marko and vadas, joined by a knows edge. The GraphSON line adds a
		// software vertex named lop.
		final Path aGraphML = file("people.graphml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
		                                            "<graphml xmlns=\"http://graphml.graphdrawing.org/xmlns\">\n" +
		                                            "  <key id=\"labelV\" for=\"node\" attr.name=\"labelV\" attr.type=\"string\"/>\n" +
		                                            "  <key id=\"name\" for=\"node\" attr.name=\"name\" attr.type=\"string\"/>\n" +
		                                            "  <key id=\"labelE\" for=\"edge\" attr.name=\"labelE\" attr.type=\"string\"/>\n" +
		                                            "  <graph id=\"G\" edgedefault=\"directed\">\n" +
		                                            "    <node id=\"1\"><data key=\"labelV\">person</data><data key=\"name\">marko</data></node>\n" +
		                                            "    <node id=\"2\"><data key=\"labelV\">person</data><data key=\"name\">vadas</data></node>\n" +
		                                            "    <edge id=\"7\" source=\"1\" target=\"2\"><data key=\"labelE\">knows</data></edge>\n" +
		                                            "  </graph>\n" +
		                                            "</graphml>\n");
		final Path aGraphSON = file("software.graphson", "{\"id\":3,\"label\":\"software\",\"properties\":{\"name\":[{\"id\":5,\"value\":\"lop\"}]}}\n");

		// the server reads them (the Gremlin module registers their parsers there)
		final String aOut = drasatorProcess("data", "add", "--server-side", db("graphs"), aGraphML.toString(), aGraphSON.toString());
		assertTrue(aOut, aOut.contains("Transaction committed"));
		// Variables stand for the property and vertex IRIs, so the check holds whatever IRIs the
		// server's mapping gives them.
		assertTrue(ask("graphs", "ask { ?m ?name \"marko\" . ?v ?name \"vadas\" . ?m ?knows ?v }"));
		assertTrue(ask("graphs", "ask { ?s ?name \"lop\" }"));
	}

	@Test
	public void namespaces() throws Exception {
		String aOut = drasator("namespace", "add", "--prefix", "ex", "--uri", "http://example.org/", db("ns"));
		assertTrue(aOut, aOut.contains("ex"));

		aOut = drasator("namespace", "list", db("ns"));
		// list prints a table with | between the cells. (?s) lets .* cross line breaks so the ex
		// row can sit on any line.
		assertTrue(aOut, aOut.matches("(?s).*\\|\\s*ex\\s*\\|\\s*http://example.org/\\s*\\|.*"));

		assertTrue(drasator("namespace", "export", db("ns")).contains("@prefix ex: <http://example.org/> ."));
		assertTrue(drasator("namespace", "export", "--sparql", db("ns")).contains("PREFIX ex: <http://example.org/>"));

		final Path aPrefixes = file("prefixes.ttl", "@prefix foo: <urn:foo:> .\n@prefix bar: <urn:bar:> .\nfoo:a bar:b foo:c .\n");
		// The file's two @prefix declarations give the count 2.
		assertEquals("Imported 2 namespaces.", drasator("namespace", "import", db("ns"), aPrefixes.toString()).trim());
		assertTrue(drasator("namespace", "export", db("ns")).contains("@prefix bar: <urn:bar:> ."));
		// GET {db}/namespaces gives each namespace as its documented schema names it: prefix and name
		final String aJson = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(db("ns") + "/namespaces"))
		      .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)))
		      .build(), HttpResponse.BodyHandlers.ofString()).body();
		// The namespace IRI comes back under "name".
		assertTrue(aJson, aJson.contains("\"name\": \"urn:bar:\""));
		// a namespace IRI beyond ASCII comes back as given (the JSON of the options request is UTF-8)
		drasator("namespace", "add", "--prefix", "e", "--uri", "urn:\u00e9:", db("ns"));
		assertTrue(drasator("namespace", "export", db("ns")).contains("@prefix e: <urn:\u00e9:> ."));

		// Only the ex prefix is removed; the imported foo stays, as the list below checks.
		aOut = drasator("namespace", "remove", "--prefix", "ex", db("ns"));
		assertTrue(aOut, aOut.contains("ex"));
		aOut = drasator("namespace", "list", db("ns"));
		assertFalse(aOut, aOut.contains("http://example.org/"));
		assertTrue(aOut, aOut.contains("urn:foo:"));
	}
}
