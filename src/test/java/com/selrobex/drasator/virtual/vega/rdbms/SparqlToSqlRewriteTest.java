/*
 * Each test creates tables in its own named in-memory H2 database and builds an RdbmsVirtualGraph
 * over it from an SMS2 or R2RML mapping, with options from h2Options. It then parses a SPARQL
 * query, picks its scan or property-path node and has the graph translate that node. The checks
 * either inspect the explained native query of the resulting ServicePlanNode, run that SQL against
 * the same database, or look at the graph's exported mappings. Tables are created on a separate
 * connection that is closed before the graph is built.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;

import org.junit.Test;

/**
 * A SPARQL pattern over a table mapped by an SMS2 mapping is rewritten to SQL for the relational source (an
 * in-memory H2 database): the virtual graph's translation of the pattern is a service query whose native query
 * selects the mapped column from the table. With allow.ref.object.map.left.join a referencing object map's parent
 * table is LEFT-joined.
 */
public class SparqlToSqlRewriteTest {

	@Test
	public void sparqlPatternRewrittenToSqlOverMappedTable() throws Exception {
		// Each test uses a different database name, so no two tests share tables.
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
		// which lets the graph still find the table.
		String aUrl = "jdbc:h2:mem:vega_rewrite;DB_CLOSE_DELAY=-1";
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "")) {
			// No rows are inserted, because this test only inspects the generated SQL and never
			// runs it.
			aConn.createStatement().execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(40), AGE INT)");
		}

		Properties aOptions = h2Options(aUrl, "SMS2");
		String aSms = "PREFIX ex: <http://example.com/>\n" +
		              "MAPPING\n" +
		              "FROM SQL {\n" +
		              "  SELECT ID, NAME, AGE FROM PERSON\n" +
		              "}\n" +
		              "TO {\n" +
		              "  ?person ex:name ?name ;\n" +
		              "          ex:age ?age .\n" +
		              "} WHERE {\n" +
		              "  BIND(template(\"http://example.com/person/{ID}\") AS ?person)\n" +
		              "}\n";
		// The arguments are the graph name, the connection and syntax options, and the SMS2
		// mapping text.
		RdbmsVirtualGraph aGraph = new RdbmsVirtualGraphFactory().create("people", aOptions, aSms);

		// The builder records variables as parsing and translation create them. Its build() later
		// supplies the names that explain prints.
		PlanVarInfo.Builder aVars = PlanVarInfo.builder();
		// The second argument is the base IRI for parsing, and getNode returns the root of the
		// parsed plan.
		PlanNode aQuery = new QueryParserImpl().parseQuery("SELECT ?n { ?p <http://example.com/name> ?n }", "tag:drasator:api:", aVars).getNode();
		// Only the triple pattern's ScanNode is translated, not the whole query. get() throws if
		// the plan holds no scan.
		PlanNode aPattern = PlanNodes.find(aQuery, n -> n instanceof ScanNode).get();

		// The translation target is the graph's own IRI. The two method references let translation
		// look up variable names and allocate new variables in the same builder.
		PlanNode aTranslated = aGraph.translate(aGraph.getMetadata().iri(), aPattern, aVars::getName, aVars::getOrAddIfMissing, false);
		// The service node may sit anywhere inside the translated plan, so the plan is searched
		// for it rather than cast directly.
		ServicePlanNode aService = (ServicePlanNode) PlanNodes.find(aTranslated, n -> n instanceof ServicePlanNode).get();
		assertTrue(aService.getQuery() instanceof VirtualServiceQuery);

		String aSql = aService.getQuery().explain(aVars.build());
		// (?s) lets .* span line breaks. The pattern requires Query= and then SELECT, NAME, FROM
		// and PERSON in that order. Passing aSql as the message prints the full explanation on
		// failure.
		assertTrue(aSql, aSql.matches("(?s).*Query=.*SELECT.*NAME.*FROM.*PERSON.*"));
		// only the mapped predicate's column is read: the age column is not selected
		assertTrue(aSql, !aSql.substring(aSql.indexOf("Query=")).contains("AGE"));
	}

	@Test
	public void referencingObjectMapLeftJoinedWhenAllowed() throws Exception {
		String aUrl = "jdbc:h2:mem:vega_left_join;DB_CLOSE_DELAY=-1";
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "")) {
			aConn.createStatement().execute("CREATE TABLE DEPT (ID INT PRIMARY KEY, NAME VARCHAR(40))");
			aConn.createStatement().execute("CREATE TABLE EMP (ID INT PRIMARY KEY, NAME VARCHAR(40), DEPT INT)");
		}
		// R2RML mappings are used here, with the option that permits a LEFT JOIN for a referencing
		// object map.
		Properties aOptions = h2Options(aUrl, "R2RML");
		aOptions.setProperty("allow.ref.object.map.left.join", "true");
		// Emp's ex:dept object map refers to Dept through the join condition EMP.DEPT = DEPT.ID.
		// Dept has no predicate maps of its own.
		String aR2rml = "@prefix rr: <http://www.w3.org/ns/r2rml#> .\n@prefix ex: <http://example.com/> .\n" +
		                "<#Dept> rr:logicalTable [ rr:tableName \"DEPT\" ] ; rr:subjectMap [ rr:template \"http://example.com/dept/{ID}\" ] .\n" +
		                "<#Emp> rr:logicalTable [ rr:tableName \"EMP\" ] ; rr:subjectMap [ rr:template \"http://example.com/emp/{ID}\" ] ;\n" +
		                "  rr:predicateObjectMap [ rr:predicate ex:name ; rr:objectMap [ rr:column \"NAME\" ] ] ;\n" +
		                "  rr:predicateObjectMap [ rr:predicate ex:dept ; rr:objectMap [ rr:parentTriplesMap <#Dept> ;\n" +
		                "                          rr:joinCondition [ rr:child \"DEPT\" ; rr:parent \"ID\" ] ] ] .\n";
		RdbmsVirtualGraph aGraph = new RdbmsVirtualGraphFactory().create("emps", aOptions, aR2rml);

		// an employee without a department keeps its name: the parent table is LEFT-joined
		PlanVarInfo.Builder aVars = PlanVarInfo.builder();
		// The query asks only for ex:name, so the pattern could match Emp's name map.
		PlanNode aQuery = new QueryParserImpl().parseQuery("SELECT * { ?e <http://example.com/name> ?n }", "tag:drasator:api:", aVars).getNode();
		PlanNode aTranslated = aGraph.translate(aGraph.getMetadata().iri(), PlanNodes.find(aQuery, n -> n instanceof ScanNode).get(),
		                                        aVars::getName, aVars::getOrAddIfMissing, false);
		String aSql = ((ServicePlanNode) PlanNodes.find(aTranslated, n -> n instanceof ServicePlanNode).get()).getQuery().explain(aVars.build());
		// The expected SQL names EMP first, then LEFT JOIN, then DEPT.
		assertTrue(aSql, aSql.matches("(?s).*Query=.*FROM.*EMP.*LEFT JOIN.*DEPT.*"));
	}

	@Test
	public void zeroOrMorePathToColumnEndTranslated() throws Exception {
		String aUrl = "jdbc:h2:mem:vega_path;DB_CLOSE_DELAY=-1";
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "")) {
			// The empty table is enough, because only the shape of the translation is checked.
			aConn.createStatement().execute("CREATE TABLE EDGE (SRC VARCHAR(40), DST VARCHAR(40))");
		}
		Properties aOptions = h2Options(aUrl, "R2RML");
		// The subject comes straight from the SRC column with no template, and the DST object is
		// typed as an IRI, so both ends of an edge are raw column values.
		String aR2rml = "@prefix rr: <http://www.w3.org/ns/r2rml#> .\n" +
		                "<#Edge> rr:logicalTable [ rr:tableName \"EDGE\" ] ; rr:subjectMap [ rr:column \"SRC\" ] ;\n" +
		                "  rr:predicateObjectMap [ rr:predicate <http://example.com/next> ;\n" +
		                "                          rr:objectMap [ rr:column \"DST\" ; rr:termType rr:IRI ] ] .\n";
		RdbmsVirtualGraph aGraph = new RdbmsVirtualGraphFactory().create("paths", aOptions, aR2rml);

		// the start node itself is a zero-length answer, added as a row that binds only the end column
		PlanVarInfo.Builder aVars = PlanVarInfo.builder();
		// The * path starts at the constant a, so a zero-length match must bind ?x to a itself.
		PlanNode aQuery = new QueryParserImpl().parseQuery("SELECT ?x { <http://example.com/a> <http://example.com/next>* ?x }", "tag:drasator:api:", aVars).getNode();
		PlanNode aTranslated = aGraph.translate(aGraph.getMetadata().iri(), PlanNodes.find(aQuery, n -> n instanceof PropertyPathPlanNode).get(),
		                                        aVars::getName, aVars::getOrAddIfMissing, false);
		// Only the presence of a ServicePlanNode somewhere in the plan is asserted. The plan's
		// text is the failure message.
		assertTrue(aTranslated.toString(), PlanNodes.find(aTranslated, n -> n instanceof ServicePlanNode).isPresent());
	}

	@Test
	public void oneOrMorePathRunsAsRecursiveQuery() throws Exception {
		String aUrl = "jdbc:h2:mem:vega_path_recursive;DB_CLOSE_DELAY=-1";
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "")) {
			aConn.createStatement().execute("CREATE TABLE HOP (SRC VARCHAR(40), DST VARCHAR(40))");
			// The rows form the chain a→b→c plus an unrelated edge x→y. Starting from a, one or
			// more steps reach b in one step and c in two, while y is never reached.
			aConn.createStatement().execute("INSERT INTO HOP VALUES ('a', 'b'), ('b', 'c'), ('x', 'y')");
		}
		Properties aOptions = h2Options(aUrl, "R2RML");
		String aR2rml = "@prefix rr: <http://www.w3.org/ns/r2rml#> .\n" +
		                "<#Hop> rr:logicalTable [ rr:tableName \"HOP\" ] ; rr:subjectMap [ rr:template \"http://example.com/{SRC}\" ] ;\n" +
		                "  rr:predicateObjectMap [ rr:predicate <http://example.com/next> ;\n" +
		                "                          rr:objectMap [ rr:template \"http://example.com/{DST}\" ] ] .\n";
		RdbmsVirtualGraph aGraph = new RdbmsVirtualGraphFactory().create("hops", aOptions, aR2rml);

		// the path's steps are a recursive common table expression, which the source runs: a reaches b and c
		PlanVarInfo.Builder aVars = PlanVarInfo.builder();
		PlanNode aQuery = new QueryParserImpl().parseQuery("SELECT ?x { <http://example.com/a> <http://example.com/next>+ ?x }", "tag:drasator:api:", aVars).getNode();
		PlanNode aTranslated = aGraph.translate(aGraph.getMetadata().iri(), PlanNodes.find(aQuery, n -> n instanceof PropertyPathPlanNode).get(),
		                                        aVars::getName, aVars::getOrAddIfMissing, false);
		String aExplained = ((ServicePlanNode) PlanNodes.find(aTranslated, n -> n instanceof ServicePlanNode).get()).getQuery().explain(aVars.build());
		// Keeps only the text between Query= and Vars= in the explanation, so that the native SQL
		// can be run as it is.
		String aSql = aExplained.replaceFirst("(?s).*Query=(.*)Vars=.*", "$1");
		int aRows = 0;
		// A new connection to the same database runs the extracted SQL directly, and the loop
		// counts the rows it returns.
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "");
		     ResultSet aResult = aConn.createStatement().executeQuery(aSql)) {
			while (aResult.next()) {
				aRows++;
			}
		}
		// Two rows are expected, for b and c. A third row would mean the x→y edge leaked in, and
		// fewer would mean the recursion stopped early.
		assertEquals(aExplained, 2, aRows);
	}

	@Test
	public void oneOrMorePathWithUnjoinableStepKeepsOneStepMatches() throws Exception {
		String aUrl = "jdbc:h2:mem:vega_path_step;DB_CLOSE_DELAY=-1";
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "")) {
			// EMPLOYER holds person and company columns and stays empty, since only the
			// translation is checked.
			aConn.createStatement().execute("CREATE TABLE EMPLOYER (PERSON VARCHAR(40), COMPANY VARCHAR(40))");
		}
		Properties aOptions = h2Options(aUrl, "R2RML");
		// Subjects use the person/ template and objects the company/ template. No object can
		// therefore equal a subject, and a second step never joins onto a first.
		String aR2rml = "@prefix rr: <http://www.w3.org/ns/r2rml#> .\n" +
		                "<#Employer> rr:logicalTable [ rr:tableName \"EMPLOYER\" ] ; rr:subjectMap [ rr:template \"http://example.com/person/{PERSON}\" ] ;\n" +
		                "  rr:predicateObjectMap [ rr:predicate <http://example.com/worksFor> ;\n" +
		                "                          rr:objectMap [ rr:template \"http://example.com/company/{COMPANY}\" ] ] .\n";
		RdbmsVirtualGraph aGraph = new RdbmsVirtualGraphFactory().create("pathstep", aOptions, aR2rml);

		// a company is never a person, so no step extends a path, but the one-step matches remain
		PlanVarInfo.Builder aVars = PlanVarInfo.builder();
		PlanNode aQuery = new QueryParserImpl().parseQuery("SELECT ?x { <http://example.com/person/a> <http://example.com/worksFor>+ ?x }", "tag:drasator:api:", aVars).getNode();
		PlanNode aTranslated = aGraph.translate(aGraph.getMetadata().iri(), PlanNodes.find(aQuery, n -> n instanceof PropertyPathPlanNode).get(),
		                                        aVars::getName, aVars::getOrAddIfMissing, false);
		// The one-step matches must still be translated into a service query, even though the
		// recursive step can never join.
		assertTrue(aTranslated.toString(), PlanNodes.find(aTranslated, n -> n instanceof ServicePlanNode).isPresent());
	}

	@Test
	public void templateWithTrailingConstantExported() throws Exception {
		String aUrl = "jdbc:h2:mem:vega_export;DB_CLOSE_DELAY=-1";
		try (Connection aConn = DriverManager.getConnection(aUrl, "sa", "")) {
			aConn.createStatement().execute("CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR(40))");
		}
		Properties aOptions = h2Options(aUrl, "R2RML");
		// The subject template ends with the constant /card after its only column.
		String aR2rml = "@prefix rr: <http://www.w3.org/ns/r2rml#> .\n" +
		                "<#Person> rr:logicalTable [ rr:tableName \"PERSON\" ] ; rr:subjectMap [ rr:template \"http://example.com/person/{ID}/card\" ] ;\n" +
		                "  rr:predicateObjectMap [ rr:predicate <http://example.com/name> ; rr:objectMap [ rr:column \"NAME\" ] ] .\n";
		// Only the graph's mappings are checked below, so no query is parsed or translated.
		RdbmsVirtualGraph aGraph = new RdbmsVirtualGraphFactory().create("export", aOptions, aR2rml);

		// the constant after the last column is written back as it is
		assertTrue(aGraph.getMappings().toString(), aGraph.getMappings().stream()
		                                                  .anyMatch(s -> s.object().toString().contains("{\"ID\"}/card\"")));
	}

	/**
	 * The options of a virtual graph over the in-memory H2 database at the given URL, with mappings in the given syntax
	 */
	private static Properties h2Options(final String theUrl, final String theSyntax) {
		// A new Properties is built on every call, so a test can add options such as the left-join
		// flag without affecting the others. The credentials match those that the tests pass to
		// DriverManager.
		Properties aOptions = new Properties();
		aOptions.setProperty("jdbc.url", theUrl);
		aOptions.setProperty("jdbc.driver", "org.h2.Driver");
		aOptions.setProperty("jdbc.username", "sa");
		aOptions.setProperty("jdbc.password", "");
		// Selects the parser for the mapping text: SMS2 or R2RML in these tests.
		aOptions.setProperty("mappings.syntax", theSyntax);
		return aOptions;
	}
}
