/*
 * Parses one RDF file into a list of statements and walks them in order. Each statement either
 * changes a test, changes the suite defaults, or pulls in an included child suite. Tests copy the
 * defaults at the moment they are declared, so statement order matters. Once the whole tree is
 * read, read(Path) passes validate to the suite, which checks for a server, a database, one query
 * source and some expected outcome.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.google.api.client.util.Maps;
import com.google.common.base.MoreObjects;
import com.google.common.base.StandardSystemProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Reads a test suite from an RDF file whose empty prefix maps to tag:drasator:api:test:, following
 * includes into child suites.
 */
public final class TestReader {

	public TestSuite read(final Path file) throws IOException {
		// Validation waits until all includes are read, because included files define tests too.
		final TestSuite suite = read(file, new Test());
		suite.test(this::validate);
		return suite;
	}

	private TestSuite read(final Path file, Test defaults) throws IOException {
		final String name = Files.getNameWithoutExtension(file.getFileName().toString());
		// A bare file name such as suite.ttl has no parent, so its includes resolve against the
		// working directory.
		final Path dir = MoreObjects.firstNonNull(file.getParent(), Paths.get(StandardSystemProperty.USER_DIR.value()));
		final TestSuite suite = new TestSuite(name, dir, defaults);
		final List<Statement> graph = parse(file);
		read(graph, suite);
		return suite;
	}

	private List<Statement> parse(final Path file) {
		try {
			return RDFStreams.forFile(file)
			                 .config(ParserOptions.namespaces(ImmutableList.of(Values.namespace("", "tag:drasator:api:test:"))))
			                 .parseInto(Lists.newArrayList());
		} catch (Exception e) {
			throw new DrasatorException("Failed to read " + file + ": " + e);
		}
	}

	private void read(final List<Statement> graph, final TestSuite suite) throws IOException {
		// The table is local to one file, so duplicate names are caught only within a file. A test
		// from an included file cannot be referred to here.
		final Map<String, Test> lookupTable = Maps.newLinkedHashMap();
		Test test = null;
		for (Statement stmt : graph) {
			Resource subj = stmt.subject();
			IRI prop = stmt.predicate();
			Value obj = stmt.object();
			if (prop.equals(TestVocab.INCLUDE)) {
				String include = Value.lex(obj);
				// Tests in the included file copy this suite's defaults as they stand at this
				// point, and the child lands at the include's position in the list.
				TestSuite child = read(suite.dir().resolve(include), suite.defaults());
				suite.tests.add(child);
				test = null;
				continue;
			}
			String testName = localName(subj);
			if (subj.equals(TestVocab.DEFAULTS)) {
				// Properties on the defaults subject change this suite's defaults, which only
				// tests declared after that statement will copy.
				test = suite.defaults();
			} else if (prop.equals(RDF.TYPE) && obj.equals(TestVocab.TEST)) {
				// For example, if :defaults :runs 5 comes after a test's rdf:type statement, that
				// test keeps runs 1.
				test = new Test(testName, suite.defaults());
				Test prev = lookupTable.put(testName, test);
				assertCondition(prev == null, "Duplicate test: " + testName);
				suite.tests.add(test);
				continue;
			} else {
				test = lookupTable.get(testName);
				// A property on a test must come after that test's rdf:type statement in parse
				// order.
				assertCondition(test != null, "Test not defined: " + localName(subj));
			}
			if (prop.equals(TestVocab.SERVER)) {
				test.setServer(Value.lex(obj));
			} else if (prop.equals(TestVocab.DATABASE)) {
				test.setDb(Value.lex(obj));
			} else if (prop.equals(TestVocab.REASONING)) {
				Value value = obj;
				// true selects the default schema, false none, anything else names a schema
				test.setReasoning(value.equals(BooleanLiteral.TRUE) ? "default" : value.equals(BooleanLiteral.FALSE) ? Schemas.NULL : Value.lex(value));
			} else if (prop.equals(TestVocab.WARMUPS)) {
				// A non-literal object throws ClassCastException here; the same holds for the
				// other numeric and boolean properties.
				test.setWarmups(Literal.intValue((Literal) obj));
			} else if (prop.equals(TestVocab.RUNS)) {
				test.setRuns(Literal.intValue((Literal) obj));
			} else if (prop.equals(TestVocab.QUERY_FILE)) {
				test.setQueryFile(Value.lex(obj));
			} else if (prop.equals(TestVocab.QUERY_STRING)) {
				test.setQueryString(Value.lex(obj));
			} else if (prop.equals(TestVocab.QUERY_STORED)) {
				test.setQueryStored(Value.lex(obj));
			} else if (prop.equals(TestVocab.RESULT_FILE)) {
				test.setResultFile(Value.lex(obj));
			} else if (prop.equals(TestVocab.RESULT_COUNT)) {
				test.setResultCount(Literal.intValue((Literal) obj));
			} else if (prop.equals(TestVocab.RESULT_ORDERED)) {
				test.setResultOrdered(Literal.booleanValue((Literal) obj));
			} else if (prop.equals(TestVocab.EXPECTED_TIME)) {
				test.setExpectedTime(Literal.longValue((Literal) obj));
			} else if (prop.equals(TestVocab.FAILURE_THRESHOLD)) {
				test.setFailureThreshold(Literal.intValue((Literal) obj));
			} else if (prop.equals(TestVocab.IGNORE)) {
				test.setIgnored(Literal.booleanValue((Literal) obj));
			} else {
				// Unknown properties are reported on standard error and skipped, so a mistyped
				// property name does not stop the read.
				System.err.println("Ignoring triple: " + stmt);
			}
		}
	}

	private String localName(final Resource value) {
		// Any subject that is not an IRI is taken to be a blank node, whose id serves as the name.
		return value instanceof IRI ? ((IRI) value).localName() : ((BNode) value).id();
	}

	private void assertCondition(final boolean condition, final String msg) {
		if (!condition) {
			throw new TestDefinitionException(msg);
		}
	}

	private void validate(final Test test) {
		assertCondition(test.server() != null, "Server not specified for " + test.name());
		assertCondition(test.db() != null, "Database not specified for " + test.name());
		// A count of exactly 2 nulls means exactly one source is set. All three null gives 3 and
		// two set gives 1, and both are rejected.
		assertCondition(Stream.of(test.queryFile(), test.queryString(), test.queryStored()).filter(Objects::isNull).count() == 2,
		                "Exactly one of [queryFile, queryString, queryStored] should be specified for " + test.name());
		// -1 is Test.UNDEFINED; a test with only expectedTime 500 passes this check.
		assertCondition(test.resultFile() != null || test.resultCount() != -1 || test.expectedTime() != -1,
		                "One of [resultFile, resultCount, expectedTime] should be specified for " + test.name());
		assertCondition(test.resultFile() == null || test.resultCount() == -1,
		                "Only one of [resultFile, resultCount] must be specified for  " + test.name());
	}
}
