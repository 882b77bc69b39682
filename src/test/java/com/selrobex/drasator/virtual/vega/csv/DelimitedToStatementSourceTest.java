/*
 * Feeds a two-row CSV through DelimitedToStatementSource once for each of two mapping syntaxes and
 * checks that both produce the same four statements. map builds the source from the mapping text,
 * a fresh UTF-8 stream over the CSV and the properties, then drains its statement iterator into a
 * set. expected lists the statements both tests compare against.
 */
package com.selrobex.drasator.virtual.vega.csv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

import com.selrobex.common.rdf.StatementIterator;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import org.junit.Test;

/**
 * CSV rows are turned into RDF by a mapping: one subject per row from a template over the key column,
 * and one statement per mapped column.
 */
public class DelimitedToStatementSourceTest {

	/**
	 * The header row names the columns id and name. Each of the two data rows yields a type
	 * statement and a name statement, so four statements are expected in all.
	 */
	private static final String CSV = "id,name\n1,Alice\n2,Bob\n";

	/**
	 * A set is returned, so the comparison with the drained graph ignores statement order.
	 */
	private static Set<Statement> expected() {
		return ImmutableSet.of(
			Values.statement(Values.iri("http://example.com/person/1"), RDF.TYPE, Values.iri("http://example.com/Person")),
			Values.statement(Values.iri("http://example.com/person/1"), Values.iri("http://example.com/name"), Values.literal("Alice")),
			Values.statement(Values.iri("http://example.com/person/2"), RDF.TYPE, Values.iri("http://example.com/Person")),
			Values.statement(Values.iri("http://example.com/person/2"), Values.iri("http://example.com/name"), Values.literal("Bob")));
	}

	/**
	 * Each call wraps the CSV in a new stream, so every test parses from the first byte. The
	 * try-with-resources closes the iterator even if toGraph throws.
	 */
	private static Set<Statement> map(String theMappings, Properties theProps) {
		try (StatementIterator aStatements = DelimitedToStatementSource.from(theMappings,
		                                                                    new ByteArrayInputStream(CSV.getBytes(StandardCharsets.UTF_8)),
		                                                                    theProps).statements()) {
			return aStatements.toGraph();
		}
	}

	@Test
	public void csvRowsMappedBySms2() {
		// ?person is built by the template over the id column. ?name has no BIND, so the expected
		// output relies on it taking the value of the column with the same name.
		String aSms = "PREFIX ex: <http://example.com/>\n" +
		              "MAPPING\n" +
		              "FROM CSV {\n" +
		              "}\n" +
		              "TO {\n" +
		              "  ?person a ex:Person ;\n" +
		              "          ex:name ?name .\n" +
		              "} WHERE {\n" +
		              "  BIND(template(\"http://example.com/person/{id}\") AS ?person)\n" +
		              "}\n";
		Properties aProps = new Properties();
		// mappings.syntax picks the parser used for the mapping text.
		aProps.setProperty("mappings.syntax", "SMS2");

		assertEquals(expected(), map(aSms, aProps));
	}

	@Test
	public void csvRowsMappedByDrasatorTemplate() {
		// the older template syntax is translated to SMS2 first
		String aTemplate = "@prefix ex: <http://example.com/> .\n" +
		                   "<http://example.com/person/{id}> a ex:Person ;\n" +
		                   "    ex:name \"{name}\" .\n";
		Properties aProps = new Properties();
		// Here the quoted "{name}" must come out as the plain literal Alice to match expected().
		aProps.setProperty("mappings.syntax", "DRASATOR");

		assertEquals(expected(), map(aTemplate, aProps));
	}
}
