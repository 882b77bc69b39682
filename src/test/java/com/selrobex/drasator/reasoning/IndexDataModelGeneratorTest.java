/*
 * Checks, without a server, how the model generator's input options travel and how its statement
 * read is bounded. One test builds a GET on the model route and reads back the query parameters
 * the HTTP client adds from an Options object. The others pass the same three OWL class statements
 * to the static read with different limits and parse what it returns with DataModelOwlParser. The
 * limit tests fix its boundary: a limit equal to the count passes, a negative one reads
 * everything, and a smaller one throws IllegalArgumentException.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelOwlParser;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;

import static com.drasator.stark.Values.iri;
import static com.drasator.stark.Values.statement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * The input size limit and the input graphs of the data model generation, as far as they go without a server: the
 * HTTP client sends both options under the names the model route reads, and the statements read for OWL input
 * without reasoning stop at the limit.
 */
public class IndexDataModelGeneratorTest {

	/**
	 * Namespace prefix for every IRI the tests build, so type names in the models are NS plus a
	 * single letter.
	 */
	private static final String NS = "urn:test:";

	/**
	 * Exactly three statements, each declaring one class, so a limit of 3 is the boundary case and
	 * 2 is one below it.
	 */
	private static final List<Statement> OWL_CLASSES = ImmutableList.of(statement(iri(NS + "A"), RDF.TYPE, OWL.CLASS),
	                                                                    statement(iri(NS + "B"), RDF.TYPE, OWL.CLASS),
	                                                                    statement(iri(NS + "C"), RDF.TYPE, OWL.CLASS));

	@Test
	public void clientSendsTheLimitAndTheGraphsUnderTheOptionNames() throws Exception {
		// A limit of 5 and two graphs; the limit is set as an int but must come back as the string
		// "5" in the query.
		final Options aOptions = Options.create()
		                                .set(DataModelGeneratorOptions.INPUT_SIZE_LIMIT, 5)
		                                .set(DataModelGeneratorOptions.INPUT_GRAPHS, ImmutableSet.of(iri(NS + "g1"), iri(NS + "g2")));
		// The host, port and path only shape the URI; no request is sent.
		final HttpGet aGet = new HttpGet("http://localhost:5820/db/model?input=OWL");
		// Adds the option values to the GET's query string; the assertions below read them back
		// from aGet.getURI().
		BaseHttpClient.addConnectionStringParams(aGet, aOptions);

		// Decodes the whole query string into name/value pairs, input=OWL included, so each lookup
		// must filter by option name.
		final List<NameValuePair> aParams = URLEncodedUtils.parse(aGet.getURI(), "UTF-8");
		// Exactly one value for the limit, so a repeated limit parameter would fail here.
		assertEquals(ImmutableList.of("5"), values(aParams, DataModelGeneratorOptions.INPUT_SIZE_LIMIT.getName()));
		// The graphs are compared as a set, so their order in the query is not checked, but each
		// must arrive as its own value under the one graph option name.
		assertEquals(ImmutableSet.of(NS + "g1", NS + "g2"), ImmutableSet.copyOf(values(aParams, DataModelGeneratorOptions.INPUT_GRAPHS.getName())));
	}

	@Test
	public void readsAllWithinTheLimitOrWithoutOne() {
		// Three statements with a limit of three: reaching the limit exactly is allowed.
		assertEquals(3, IndexDataModelGenerator.read(OWL_CLASSES.iterator(), 3).size());
		// A negative limit such as -1 reads without bound.
		assertEquals(3, IndexDataModelGenerator.read(OWL_CLASSES.iterator(), -1).size());

		final Set<Statement> aRead = IndexDataModelGenerator.read(OWL_CLASSES.iterator(), 10);
		// Parses the read set as OWL with empty options; the loop then checks that each of A, B
		// and C became a type in the model.
		final DataModel aModel = new DataModelOwlParser(aRead).generate(Options.empty()).build();
		for (String aName : ImmutableList.of("A", "B", "C")) {
			assertNotNull(aModel.getType(NS + aName));
		}
	}

	@Test
	public void failsPastTheLimit() {
		try {
			// Three statements exceed the limit of two, so read must throw; fail runs only if it
			// returns.
			IndexDataModelGenerator.read(OWL_CLASSES.iterator(), 2);
			fail("three statements read with a limit of two");
		}
		catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void separatelyBuiltModelsHaveEqualTypes() {
		// Class A with a datatype property p and an object property q whose domain and range are
		// both A.
		final Set<Statement> aOwl = ImmutableSet.of(statement(iri(NS + "A"), RDF.TYPE, OWL.CLASS),
		                                            statement(iri(NS + "p"), RDF.TYPE, OWL.DATATYPEPROPERTY),
		                                            statement(iri(NS + "p"), RDFS.DOMAIN, iri(NS + "A")),
		                                            statement(iri(NS + "q"), RDF.TYPE, OWL.OBJECTPROPERTY),
		                                            statement(iri(NS + "q"), RDFS.DOMAIN, iri(NS + "A")),
		                                            statement(iri(NS + "q"), RDFS.RANGE, iri(NS + "A")));
		final DataModel aFirst = new DataModelOwlParser(aOwl).generate(Options.empty()).build();
		final DataModel aSecond = new DataModelOwlParser(aOwl).generate(Options.empty()).build();
		// The two models come from separate parsers, so this equality holds only if types compare
		// by content rather than by identity.
		assertEquals(aFirst.getType(NS + "A"), aSecond.getType(NS + "A"));
	}

	/**
	 * Gathers every value of the named parameter in query order; an absent name gives an empty
	 * list and a repeated name gives all its values.
	 */
	private static List<String> values(final List<NameValuePair> theParams, final String theName) {
		final ImmutableList.Builder<String> aValues = ImmutableList.builder();
		theParams.stream().filter(p -> p.getName().equals(theName)).forEach(p -> aValues.add(p.getValue()));
		return aValues.build();
	}
}
