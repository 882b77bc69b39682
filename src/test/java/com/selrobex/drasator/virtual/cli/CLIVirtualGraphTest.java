package com.selrobex.drasator.virtual.cli;

import com.drasator.stark.Values;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CLIServerTestBase;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Virtual graphs over an H2 database in process: {@code drasator-admin virtual ...} and SPARQL over them; one over
 * PostgreSQL from Debian's packages.
 */
public class CLIVirtualGraphTest extends CLIServerTestBase {

	private static final String R2RML = "@prefix rr: <http://www.w3.org/ns/r2rml#> .\n" +
	                                    "@prefix ex: <http://example.com/> .\n" +
	                                    "<urn:map:person> a rr:TriplesMap ;\n" +
	                                    "  rr:logicalTable [ rr:tableName \"PERSON\" ] ;\n" +
	                                    "  rr:subjectMap [ rr:template \"http://example.com/person/{ID}\" ; rr:class ex:Person ] ;\n" +
	                                    "  rr:predicateObjectMap [ rr:predicate ex:name ; rr:objectMap [ rr:column \"NAME\" ] ] ;\n" +
	                                    "  rr:predicateObjectMap [ rr:predicate ex:city ; rr:objectMap [ rr:column \"CITY\" ] ] .\n";

	private static final String SMS = "PREFIX ex: <http://example.com/>\n" +
	                                  "MAPPING <urn:map:person>\n" +
	                                  "FROM SQL {\n  SELECT * FROM PERSON\n}\n" +
	                                  "TO {\n  ?person a ex:Person ;\n    ex:name ?NAME .\n}\n" +
	                                  "WHERE {\n  BIND(template(\"http://example.com/person/{ID}\") AS ?person)\n}\n";

	private static String url;

	@BeforeClass
	public static void createSource() throws Exception {
		url = "jdbc:h2:" + home.getAbsolutePath() + "/h2/vg";
		try (Connection aConn = DriverManager.getConnection(url, "sa", "");
		     Statement aStmt = aConn.createStatement()) {
			aStmt.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(50), city VARCHAR(50))");
			aStmt.execute("INSERT INTO person VALUES (1, 'Ann', 'Paris'), (2, 'Bob', 'Oslo')");
		}
		drasatorAdmin("data-source", "add", "--name", "vgsource", file("vgsource.properties", CLIDataSourceTest.options(url)).toString());
		drasatorAdmin("db", "create", "-n", "vgdb", "--", file("data.ttl", "<http://example.com/person/1> <http://example.com/age> 41 .\n<http://example.com/person/2> <http://example.com/age> 35 .\n").toString());
		drasatorAdmin("virtual", "add", "--format", "r2rml", "--data-source", "vgsource", "--database", "vgdb",
		              file("people.properties", "base=http://example.com/\n").toString(), file("people.ttl", R2RML).toString());
	}

	@Test
	public void add() throws Exception {
		assertEquals("Successfully added virtual graph smsPeople",
		             drasatorAdmin("virtual", "add", "--format", "sms", "--name", "smsPeople", "--data-source", "vgsource", file("people.sms", SMS).toString()).trim());
		assertEquals("Successfully added virtual graph private",
		             drasatorAdmin("virtual", "add", file("private.properties", CLIDataSourceTest.options(url)).toString(), file("people.ttl", R2RML).toString()).trim());
		final String aList = drasatorAdmin("virtual", "list");
		assertTrue(aList, aList.contains("smsPeople"));
		assertTrue(aList, aList.contains("private"));
	}

	@Test
	public void list() throws Exception {
		final String aOut = drasatorAdmin("virtual", "list", "vgdb");
		assertTrue(aOut, aOut.contains("people"));
	}

	@Test
	public void options() throws Exception {
		final String aOut = drasatorAdmin("virtual", "options", "people");
		assertTrue(aOut, aOut.contains("base=http\\://example.com/"));
		assertTrue(aOut, aOut.contains("mappings.syntax=R2RML"));
	}

	@Test
	public void mappings() throws Exception {
		final String aR2rml = drasatorAdmin("virtual", "mappings", "--format", "r2rml", "people");
		assertTrue(aR2rml, aR2rml.contains("rr:tableName"));
		final String aSms = drasatorAdmin("virtual", "mappings", "--format", "sms", "people");
		assertTrue(aSms, aSms.contains("MAPPING"));
		// a mapping written out as R2RML is a triples map of its own IRI, not a blank node of that type
		drasatorAdmin("virtual", "add", "--format", "sms", "--name", "smsOut", "--data-source", "vgsource", file("people.sms", SMS).toString());
		final String aOut = drasatorAdmin("virtual", "mappings", "--format", "r2rml", "smsOut");
		assertTrue(aOut, aOut.matches("(?s).*mapping-\\d+>? a rr:TriplesMap.*"));
		// a column of another datatype than xsd:string (ID, an INTEGER) is written with StrDt()
		drasatorAdmin("virtual", "add", "--format", "r2rml", "--name", "numbered", "--data-source", "vgsource",
		              file("numbered.ttl", R2RML.replace("rr:column \"CITY\"", "rr:column \"ID\"")).toString());
		final String aTyped = drasatorAdmin("virtual", "mappings", "--format", "sms", "numbered");
		assertTrue(aTyped, aTyped.contains("StrDt(?ID, xsd:integer)"));
		// a column with rr:language keeps its tag when the predicate is a variable too
		drasatorAdmin("virtual", "add", "--format", "r2rml", "--name", "english", "--data-source", "vgsource", "--database", "vgdb",
		              file("english.ttl", R2RML.replace("rr:column \"NAME\"", "rr:column \"NAME\" ; rr:language \"en\"")).toString());
		final String aAll = drasator("query", "execute", "--format", "TSV", db("vgdb"), "SELECT ?o { GRAPH <virtual://english> { ?s ?p ?o } }");
		assertTrue(aAll, aAll.contains("\"Ann\"@en"));
	}

	@Test
	public void online() throws Exception {
		// the database does not exist yet: the graph (and its private data source) is registered offline
		final String aUrl = url + "-later";
		drasatorAdmin("virtual", "add", file("later.properties", CLIDataSourceTest.options(aUrl + ";IFEXISTS=TRUE") + "unavailable.allow=true\n").toString(),
		              file("people.ttl", R2RML).toString());
		assertTrue(drasatorAdmin("virtual", "list").matches("(?s).*virtual://later\\s*\\|.*\\|\\s*false.*"));
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "");
		     Statement aStmt = aConn.createStatement()) {
			aStmt.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(50), city VARCHAR(50))");
		}
		assertEquals("Successfully brought online virtual graph later", drasatorAdmin("virtual", "online", "later").trim());
		assertTrue(drasatorAdmin("virtual", "list").matches("(?s).*virtual://later\\s*\\|.*\\|\\s*true.*"));
	}

	@Test
	public void remove() throws Exception {
		drasatorAdmin("virtual", "add", "--format", "sms", "--name", "removed", "--data-source", "vgsource", file("people.sms", SMS).toString());
		assertEquals("Successfully removed virtual graph removed", drasatorAdmin("virtual", "remove", "removed").trim());
		assertFalse(drasatorAdmin("virtual", "list").contains("removed"));
	}

	@Test
	public void sourceMetadata() throws Exception {
		final String aOut = drasatorAdmin("virtual", "source_metadata", file("vg.properties", CLIDataSourceTest.options(url)).toString(), "PUBLIC", "PERSON");
		assertTrue(aOut, aOut.contains("COLUMN_NAME: NAME"));
	}

	@Test
	public void query() throws Exception {
		final String aOut = drasator("query", "execute", "--format", "CSV", db("vgdb"),
		                             "SELECT ?name ?age { GRAPH <virtual://people> { ?p <http://example.com/name> ?name } ?p <http://example.com/age> ?age } ORDER BY ?name");
		assertEquals("name,age\nAnn,41\nBob,35", aOut.replace("\r", "").trim());
		final String aService = drasator("query", "execute", "--format", "CSV", db("vgdb"),
		                                 "SELECT ?city { SERVICE <virtual://people> { ?p <http://example.com/city> ?city } } ORDER BY ?city");
		assertEquals("city\nOslo\nParis", aService.replace("\r", "").trim());
		// two virtual graphs joined: the plan's costs ask the source's metadata, on whichever thread explains it
		// (the server takes the next of its user threads, one a core, for each request)
		drasatorAdmin("virtual", "add", "--format", "r2rml", "--data-source", "vgsource", "--database", "vgdb",
		              file("people2.properties", "base=http://example.com/\n").toString(), file("people.ttl", R2RML).toString());
		// a VALUES inside the graph is a SELECT of literals with no table
		assertEquals("name\nAnn\nBob", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT ?name { GRAPH <virtual://people> { ?p <http://example.com/name> ?name VALUES ?name { \"Ann\" \"Bob\" } } } ORDER BY ?name").replace("\r", "").trim());
		// an EXISTS evaluated for each row: the second row's constants go in again through the virtual graph's service
		assertEquals("name\nAnn\nBob", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT ?name { GRAPH <virtual://people> { ?p <http://example.com/name> ?name } " +
			"FILTER(?name = \"Zed\" || EXISTS { GRAPH <virtual://people> { ?p <http://example.com/city> ?c } }) } ORDER BY ?name").replace("\r", "").trim());
		// an EXISTS under an OR inside the graph asks the virtual graph, not the local indexes
		assertEquals("name\nAnn\nBob", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT ?name { GRAPH <virtual://people> { ?p <http://example.com/name> ?name " +
			"FILTER(?name = \"Zed\" || EXISTS { ?p <http://example.com/city> ?c }) } } ORDER BY ?name").replace("\r", "").trim());
		// a CONTAINS pushed to SQL as a LIKE matches a '_' as itself, not as any character
		assertEquals("name", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT ?name { GRAPH <virtual://people> { ?p <http://example.com/name> ?name FILTER(CONTAINS(?name, \"_\")) } }").replace("\r", "").trim());
		// a GROUP BY of a subject bound in each branch of a union (a variable predicate) makes one group of each subject
		assertEquals("c\n3\n3", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT (COUNT(?o) AS ?c) { GRAPH <virtual://people> { ?p ?x ?o } } GROUP BY ?p").replace("\r", "").trim());
		// IRIs sort before literals (SPARQL 1.1, 15.1), though the SQL sorts them by text
		assertEquals("o\nhttp://example.com/Person\nAnn\nParis", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT ?o { GRAPH <virtual://people> { <http://example.com/person/1> ?p ?o } } ORDER BY ?o").replace("\r", "").trim());
		// a NOT EXISTS inside the graph asks the virtual graph, not the local indexes
		assertEquals("name\nBob", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT ?name { GRAPH <virtual://people> { ?p <http://example.com/name> ?name FILTER NOT EXISTS { ?p <http://example.com/city> \"Paris\" } } }")
			.replace("\r", "").trim());
		// and so does one that the optimizer turns into an outer join (over a database of no triples, its costs say so)
		drasatorAdmin("db", "create", "-n", "nolocal");
		drasatorAdmin("virtual", "add", "--format", "r2rml", "--name", "nolocal", "--data-source", "vgsource", "--database", "nolocal", file("people.ttl", R2RML).toString());
		assertEquals("name", drasator("query", "execute", "--format", "CSV", db("nolocal"),
			"SELECT ?name { GRAPH <virtual://nolocal> { ?p <http://example.com/name> ?name FILTER NOT EXISTS { ?p <http://example.com/city> ?c } } }")
			.replace("\r", "").trim());
		for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
			final String aExplain = drasator("query", "explain", db("vgdb"), "SELECT ?a ?b { GRAPH <virtual://people> { ?p <http://example.com/name> ?a } " +
			                                                                  "GRAPH <virtual://people2> { ?p <http://example.com/name> ?b } }");
			assertTrue(aExplain, aExplain.contains("ServiceJoin"));
		}
	}

	/**
	 * An SMS2 column with no cast gives literals of its SQL type's datatype, as R2RML's natural mapping does; a literal
	 * of another datatype matches none of them.
	 */
	@Test
	public void smsDatatypes() throws Exception {
		drasatorAdmin("virtual", "add", "--format", "sms", "--name", "smsTyped", "--data-source", "vgsource", "--database", "vgdb", file("typed.sms",
			"PREFIX ex: <http://example.com/>\nMAPPING\nFROM SQL {\n  SELECT * FROM PERSON\n}\nTO {\n  ?person ex:num ?ID .\n}\n" +
			"WHERE {\n  BIND(template(\"http://example.com/person/{ID}\") AS ?person)\n}\n").toString());
		assertEquals("t\nhttp://www.w3.org/2001/XMLSchema#integer", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT DISTINCT (DATATYPE(?n) AS ?t) { GRAPH <virtual://smsTyped> { ?p <http://example.com/num> ?n } }").replace("\r", "").trim());
		assertEquals("p", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT ?p { GRAPH <virtual://smsTyped> { ?p <http://example.com/num> \"1\" } }").replace("\r", "").trim());
	}

	/**
	 * A template-valued literal of datatype xsd:date is the template's text, read from no single column.
	 */
	@Test
	public void templateDatatype() throws Exception {
		try (Connection aConn = DriverManager.getConnection(url, "sa", "");
		     Statement aStmt = aConn.createStatement()) {
			aStmt.execute("CREATE TABLE event (id INT PRIMARY KEY, happened DATE)");
			aStmt.execute("INSERT INTO event VALUES (1, DATE '2020-01-02')");
		}
		drasatorAdmin("data-source", "refresh-metadata", "vgsource");
		drasatorAdmin("virtual", "add", "--format", "r2rml", "--name", "events", "--data-source", "vgsource", "--database", "vgdb",
		              file("events.ttl", R2RML.replace("\"PERSON\"", "\"EVENT\"").replace("rr:column \"NAME\"", "rr:template \"{HAPPENED}\" ; rr:termType rr:Literal ; " +
		                                 "rr:datatype <http://www.w3.org/2001/XMLSchema#date>").replace("rr:column \"CITY\"", "rr:column \"ID\"")).toString());
		assertEquals("d\n2020-01-02", drasator("query", "execute", "--format", "CSV", db("vgdb"),
			"SELECT ?d { GRAPH <virtual://events> { ?p <http://example.com/name> ?d } }").replace("\r", "").trim());
	}

	private static String names(final String theDb, final String theGraph) {
		return drasator("query", "execute", "--format", "CSV", db(theDb),
		                "SELECT ?name { GRAPH <" + theGraph + "> { ?p a <http://example.com/Person> ; <http://example.com/name> ?name } } ORDER BY ?name")
			.replace("\r", "").trim();
	}

	@Test
	public void importGraph() throws Exception {
		drasatorAdmin("db", "create", "-n", "imported");
		assertTrue(drasatorAdmin("virtual", "import", "--data-source", "vgsource", "--named-graph", "urn:g:sql", "imported",
		                         file("import.properties", "").toString(), file("people.sms", SMS).toString()).startsWith("Import completed successfully"));
		assertEquals("name\nAnn\nBob", names("imported", "urn:g:sql"));
	}

	@Test
	public void importCsv() throws Exception {
		drasatorAdmin("db", "create", "-n", "importedCsv");
		final String aSms = "PREFIX ex: <http://example.com/>\n" +
		                    "MAPPING\nFROM CSV {\n}\n" +
		                    "TO {\n  ?person a ex:Person ;\n    ex:name ?name .\n}\n" +
		                    "WHERE {\n  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n}\n";
		final Path aCsv = file("people.csv", "id,name\n1,Ann\n2,Bob\n");
		drasatorAdmin("virtual", "import", "--named-graph", "urn:g:csv", "importedCsv", file("people.sms", aSms).toString(), aCsv.toString());
		assertEquals("name\nAnn\nBob", names("importedCsv", "urn:g:csv"));
		// the caller API, in the interface's order: database, options, mappings, graph, file, type
		final Properties aOptions = new Properties();
		aOptions.setProperty("mappings.syntax", "SMS2");
		try (AdminConnection aAdmin = admin()) {
			aAdmin.as(VirtualGraphAdminConnection.class).importFile("importedCsv", aOptions, aSms, Values.iri("urn:g:api"), aCsv.toFile(),
			                                                        VirtualGraphAdminConnection.InputFileType.DELIMITED);
		}
		assertEquals("name\nAnn\nBob", names("importedCsv", "urn:g:api"));
	}

	@Test
	public void importJson() throws Exception {
		drasatorAdmin("db", "create", "-n", "importedJson");
		// the import reads the source block as one JSON value, the template of each object of the file
		final String aSms = "PREFIX ex: <http://example.com/>\n" +
		                    "MAPPING\nFROM JSON {\n  { \"people\": [ { \"id\": \"?id\", \"name\": \"?name\" } ] }\n}\n" +
		                    "TO {\n  ?person a ex:Person ;\n    ex:name ?name .\n}\n" +
		                    "WHERE {\n  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n}\n";
		drasatorAdmin("virtual", "import", "--named-graph", "urn:g:json", "importedJson", file("people.sms", aSms).toString(),
		              file("people.json", "{ \"people\": [ { \"id\": 1, \"name\": \"Ann\" }, { \"id\": 2, \"name\": \"Bob\" } ] }").toString());
		assertEquals("name\nAnn\nBob", names("importedJson", "urn:g:json"));
	}

	@Test
	public void match() throws Exception {
		// the default schema (its graph) knows cars; the schema "people" (a graph of its own) knows persons
		final String aOwl = "@prefix owl: <http://www.w3.org/2002/07/owl#> .\n@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n" +
		                    "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n@prefix ex: <http://example.com/> .\n";
		drasatorAdmin("db", "create", "-n", "matchdb");
		drasator("data", "add", "-g", "tag:drasator:api:context:schema", db("matchdb"), file("cars.ttl", aOwl +
			"ex:Car a owl:Class .\nex:plate a owl:DatatypeProperty ; rdfs:domain ex:Car ; rdfs:range xsd:string .\n").toString());
		drasator("data", "add", "-g", "urn:g:people", db("matchdb"), file("people.ttl", aOwl +
			"ex:Person a owl:Class .\nex:name a owl:DatatypeProperty ; rdfs:domain ex:Person ; rdfs:range xsd:string .\n" +
			"ex:city a owl:DatatypeProperty ; rdfs:domain ex:Person ; rdfs:range xsd:string .\n").toString());
		drasator("reasoning", "schema", "--add", "people", "--graphs", "urn:g:people", "--", db("matchdb"));

		final String aRequest = "@prefix match: <tag:drasator:api:match:> .\n" +
		                        "match:configuration { match:configuration match:source <data-source://vgsource> ; match:target <%s> ; match:sourceTable \"PERSON\" . }\n";
		final String aPeople = drasatorAdmin("virtual", "match", "--output-format", "NTRIPLES", file("match.trig", String.format(aRequest, "db://matchdb/people")).toString());
		assertTrue(aPeople, aPeople.contains("<tag:drasator:api:match:target> <http://example.com/Person>"));
		assertTrue(aPeople, aPeople.contains("<tag:drasator:api:match:target> <http://example.com/name>"));
		assertTrue(aPeople, aPeople.contains("<tag:drasator:api:match:target> <http://example.com/city>"));
		final String aDefault = drasatorAdmin("virtual", "match", "--output-format", "NTRIPLES", file("match.trig", String.format(aRequest, "db://matchdb")).toString());
		assertFalse(aDefault, aDefault.contains("http://example.com/Person"));
	}

	/**
	 * A virtual graph over two tables of a PostgreSQL server of Debian's packages ({@code .ci/run} installs them), started
	 * in a temporary folder on 127.0.0.1 and a free port: the driver reads the tables' metadata of a current server.
	 */
	@Test
	public void postgresql() throws Exception {
		final Path aDir = Files.createTempDirectory("postgresql");
		final int aPort;
		try (ServerSocket aSocket = new ServerSocket(0)) {
			aPort = aSocket.getLocalPort();
		}
		postgres(aDir, "initdb", "-D", "data", "-U", "test", "--auth=trust");
		postgres(aDir, "pg_ctl", "-D", "data", "-l", "log", "-w", "-o", "-p " + aPort + " -c listen_addresses=127.0.0.1 -k " + aDir.resolve("data"), "start");
		try {
			final String aUrl = "jdbc:postgresql://127.0.0.1:" + aPort + "/postgres";
			try (Connection aConn = DriverManager.getConnection(aUrl, "test", "");
			     Statement aStmt = aConn.createStatement()) {
				aStmt.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(50))");
				aStmt.execute("CREATE TABLE city (person INT REFERENCES person, city VARCHAR(50))");
				aStmt.execute("INSERT INTO person VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cid')");
				aStmt.execute("INSERT INTO city VALUES (1, 'Paris'), (2, 'Oslo'), (3, NULL)");
			}
			drasatorAdmin("data-source", "add", "--name", "pgsource", file("pgsource.properties",
				"jdbc.url=" + aUrl + "\njdbc.username=test\njdbc.password=\njdbc.driver=org.postgresql.Driver\n").toString());
			drasatorAdmin("virtual", "add", "--format", "sms", "--name", "pgPeople", "--data-source", "pgsource", file("pg.sms",
				"PREFIX ex: <http://example.com/>\nMAPPING <urn:map:pg>\n" +
				"FROM SQL {\n  SELECT person.id, person.name, city.city FROM person JOIN city ON city.person = person.id\n}\n" +
				"TO {\n  ?person ex:name ?name ; ex:city ?city .\n}\n" +
				"WHERE {\n  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n}\n").toString());
			assertEquals("name,city\nAnn,Paris\nBob,Oslo", drasator("query", "execute", "--format", "CSV", db("vgdb"),
				"SELECT ?name ?city { GRAPH <virtual://pgPeople> { ?p <http://example.com/name> ?name ; <http://example.com/city> ?city } } ORDER BY ?name")
				.replace("\r", "").trim());
			// an unbound value sorts last in descending order (SPARQL 1.1, 15.1), where PostgreSQL puts its NULLs first
			assertEquals("name\nAnn", drasator("query", "execute", "--format", "CSV", db("vgdb"),
				"SELECT ?name { GRAPH <virtual://pgPeople> { ?p <http://example.com/name> ?name OPTIONAL { ?p <http://example.com/city> ?city } } } ORDER BY DESC(?city) LIMIT 1")
				.replace("\r", "").trim());
			// a UNION gives each branch NULLs for the other's columns, which PostgreSQL takes bare but not as CAST(NULL AS NULL)
			final String aUnion = "SELECT ?v { GRAPH <virtual://pgPeople> { { ?p <http://example.com/name> ?v } UNION { ?p <http://example.com/city> ?v } } } ORDER BY ?v";
			assertEquals("v\nAnn\nBob\nCid\nOslo\nParis", drasator("query", "execute", "--format", "CSV", db("vgdb"), aUnion).replace("\r", "").trim());
			// a statement that PostgreSQL refuses (text compared with a number) leaves the pooled connection fit for the next
			assertTrue(drasatorFails("query", "execute", db("vgdb"), "SELECT ?v { GRAPH <virtual://pgPeople> { ?p <http://example.com/name> ?v FILTER(?v > 5) } }")
				.contains("Unable to execute virtual graph query"));
			assertEquals("v\nAnn\nBob\nCid\nOslo\nParis", drasator("query", "execute", "--format", "CSV", db("vgdb"), aUnion).replace("\r", "").trim());
		}
		finally {
			postgres(aDir, "pg_ctl", "-D", "data", "-m", "fast", "-w", "stop");
			FileUtils.deleteQuietly(aDir.toFile());
		}
	}

	/**
	 * Runs a program of Debian's PostgreSQL (/usr/lib/postgresql/VERSION/bin) in the folder and waits for it; as the
	 * user postgres where the test runs as root, whom postgres refuses.
	 */
	private static void postgres(final Path theDir, final String... theArgs) throws Exception {
		final File[] aVersions = new File("/usr/lib/postgresql").listFiles();
		assertTrue("PostgreSQL is not installed (apt-get install postgresql)", aVersions != null && aVersions.length > 0);
		Arrays.sort(aVersions);
		final List<String> aCommand = new ArrayList<>();
		if ("root".equals(System.getProperty("user.name"))) {
			Files.setOwner(theDir, theDir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("postgres"));
			aCommand.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
		}
		aCommand.add(aVersions[aVersions.length - 1] + "/bin/" + theArgs[0]);
		aCommand.addAll(Arrays.asList(theArgs).subList(1, theArgs.length));
		final File aOut = theDir.resolve("out").toFile();
		final Process aProcess = new ProcessBuilder(aCommand).directory(theDir.toFile()).redirectErrorStream(true)
		                                                     .redirectOutput(ProcessBuilder.Redirect.appendTo(aOut)).start();
		final int aCode = aProcess.waitFor();
		assertEquals(String.join(" ", aCommand) + "\n" + FileUtils.readFileToString(aOut, StandardCharsets.UTF_8), 0, aCode);
	}
}
