package com.selrobex.drasator.cli;

import com.selrobex.drasator.api.admin.AdminConnection;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * SPARQL updates as a user runs them ({@code drasator query execute DB UPDATE}), with the data read back by {@code
 * drasator data export} as N-Quads.
 */
public class CLIUpdateTest extends CLIServerTestBase {

	private static final String INT = "^^<http://www.w3.org/2001/XMLSchema#integer>";

	private static String create(final String theDb, final String theTrig) throws Exception {
		try (AdminConnection aAdmin = admin()) {
			aAdmin.newDatabase(theDb).create(file("d.trig", theTrig));
		}
		return db(theDb);
	}

	private static void update(final String theDb, final String... theUpdates) {
		for (String aUpdate : theUpdates) {
			drasator("query", "execute", theDb, "PREFIX : <urn:t:> " + aUpdate);
		}
	}

	/**
	 * The database's quads, sorted.
	 */
	private static String quads(final String theDb) {
		return Arrays.stream(drasator("data", "export", "-f", "NQUADS", theDb).replace("\r\n", "\n").split("\n"))
		             .filter(l -> !l.trim().isEmpty()).sorted().collect(Collectors.joining("\n"));
	}

	@Test
	public void graphUpdatesOfTheDefaultGraph() throws Exception {
		final String aDb = create("defaultGraph", "<urn:t:a> <urn:t:p> 1 . <urn:t:g1> { <urn:t:b> <urn:t:p> 2 }");
		update(aDb, "COPY DEFAULT TO :g1", "ADD DEFAULT TO :g2", "MOVE DEFAULT TO :g3", "COPY :g1 TO DEFAULT", "ADD DEFAULT TO DEFAULT");
		assertEquals(String.join("\n", "<urn:t:a> <urn:t:p> \"1\"" + INT + " .",
		                         "<urn:t:a> <urn:t:p> \"1\"" + INT + " <urn:t:g1> .",
		                         "<urn:t:a> <urn:t:p> \"1\"" + INT + " <urn:t:g2> .",
		                         "<urn:t:a> <urn:t:p> \"1\"" + INT + " <urn:t:g3> ."), quads(aDb));
		update(aDb, "CLEAR DEFAULT");
		update(aDb, "INSERT DATA { :c :p 3 }", "DROP DEFAULT");
		assertEquals(3, quads(aDb).split("\n").length);
	}

	/**
	 * A template of triples of no graph beside a GRAPH block writes the former in the default graph.
	 */
	@Test
	public void templatesOfTheDefaultAndANamedGraph() throws Exception {
		final String aDb = create("mixedTemplates", "<urn:t:a> <urn:t:p> 1 . <urn:t:g1> { <urn:t:a> <urn:t:p> 1 . <urn:t:b> <urn:t:p> 2 }");
		update(aDb, "DELETE WHERE { ?s :p ?o . GRAPH :g1 { ?s :p ?o } }",
		       "INSERT { ?s :r ?o . GRAPH :g2 { ?s :r ?o } } WHERE { GRAPH :g1 { ?s :p ?o } }");
		assertEquals(String.join("\n", "<urn:t:b> <urn:t:p> \"2\"" + INT + " <urn:t:g1> .",
		                         "<urn:t:b> <urn:t:r> \"2\"" + INT + " .",
		                         "<urn:t:b> <urn:t:r> \"2\"" + INT + " <urn:t:g2> ."), quads(aDb));
	}

	/**
	 * A blank node of a template, [] or _:label, is a new one for each solution, shared by the template's triples.
	 */
	@Test
	public void blankNodesOfATemplate() throws Exception {
		final String aDb = create("templateBNodes", "<urn:t:a> <urn:t:p> 1 . <urn:t:b> <urn:t:p> 2 .");
		update(aDb, "INSERT { ?s :r [] . ?s :q _:x . _:x :v ?o } WHERE { ?s :p ?o }");
		assertEquals("r,q,v\n2,2,2\n", drasator("query", "execute", "-f", "CSV", aDb,
		             "select (count(distinct ?r) as ?r) (count(distinct ?x) as ?q) (count(?o) as ?v) " +
		             "{ ?s <urn:t:r> ?r ; <urn:t:q> ?x ; <urn:t:p> ?o . ?x <urn:t:v> ?o }").replace("\r\n", "\n"));
	}

	/**
	 * A literal of a datatype the parser does not know is data, as in a loaded file, under strict parsing too.
	 */
	@Test
	public void dataOfAnUnknownDatatype() throws Exception {
		final String aDb = create("unknownDatatype", "<urn:t:a> <urn:t:p> \"w\"^^<urn:t:dt> .");
		update(aDb, "INSERT DATA { :n :p \"v\"^^:dt }", "DELETE DATA { :a :p \"w\"^^:dt }");
		assertEquals("<urn:t:n> <urn:t:p> \"v\"^^<urn:t:dt> .", quads(aDb));
	}

	/**
	 * LOAD SILENT of a document that does not parse loads nothing, and the rest of the request goes on; LOAD fails.
	 */
	@Test
	public void loadSilentOfADocumentThatDoesNotParse() throws Exception {
		final String aDb = create("loadSilent", "");
		final String aBad = "<" + file("bad.ttl", "<urn:t:a> <urn:t:p> 1 . this is not turtle <<<").toUri() + ">";
		update(aDb, "LOAD SILENT " + aBad + " ; INSERT DATA { :n :p 2 }");
		drasatorFails("query", "execute", aDb, "LOAD " + aBad);
		assertEquals("<urn:t:n> <urn:t:p> \"2\"" + INT + " .", quads(aDb));
	}

	/**
	 * The prefixes and the base declared by an operation hold for the operations after it.
	 */
	@Test
	public void prologueOfTheOperationsBefore() throws Exception {
		final String aDb = create("prologue", "");
		update(aDb, "PREFIX a: <urn:a:> INSERT DATA { a:x a:p 1 } ; PREFIX b: <urn:b:> INSERT { b:y b:p a:z } WHERE {} ; " +
		            "BASE <http://ex.org/one/> INSERT DATA { <x> a:p 2 } ; INSERT DATA { <y> b:p 3 }");
		assertEquals(String.join("\n", "<http://ex.org/one/x> <urn:a:p> \"2\"" + INT + " .",
		                         "<http://ex.org/one/y> <urn:b:p> \"3\"" + INT + " .",
		                         "<urn:a:x> <urn:a:p> \"1\"" + INT + " .",
		                         "<urn:b:y> <urn:b:p> <urn:a:z> ."), quads(aDb));
	}

	/**
	 * An empty template, or a DELETE WHERE that matches nothing, changes nothing and succeeds.
	 */
	@Test
	public void emptyTemplates() throws Exception {
		final String aDb = create("emptyTemplates", "<urn:t:a> <urn:t:p> 1 .");
		update(aDb, "DELETE WHERE { }", "DELETE WHERE { ?s :nope ?o }", "DELETE { } WHERE { ?s ?p ?o }");
		assertEquals("<urn:t:a> <urn:t:p> \"1\"" + INT + " .", quads(aDb));
	}
}
