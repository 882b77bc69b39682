/*
 * Serializes test suites to RDF, one file per suite when written recursively. writeRecursively
 * drains a queue. For each suite, the private write emits the defaults, then each test, and queues
 * every child suite while recording an include statement for it. A setting is written only when it
 * is set and differs from the suite's defaults. writeTest and writeValue read the writer field
 * that write assigns, so they work only inside a write call.
 */
package com.selrobex.drasator.api.test;

import com.google.common.base.Preconditions;
import com.google.common.collect.Queues;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Queue;

public final class TestWriter {

	/**
	 * Fixed at pretty Turtle; it picks both the serializer and the extension used for file names
	 * and include paths.
	 */
	private RDFFormat format = RDFFormats.PRETTY_TURTLE;

	private RDFWriter writer;

	/**
	 * Write the current TestSuite to a file in the TestSuite's {@link TestSuite#dir()} directory, followed by
	 * every included TestSuite
	 *
	 * @param start      the root TestSuite
	 * @throws IOException if a target file already exists or cannot be written
	 */
	public void writeRecursively(final TestSuite start) throws IOException {
		// Breadth-first: write appends each suite's children here, so a suite is written before
		// its children and siblings before grandchildren.
		final Queue<TestSuite> suites = Queues.newArrayDeque();

		suites.add(start);

		while (!suites.isEmpty()) {
			TestSuite suite = suites.remove();

			Preconditions.checkArgument(suite.dir() != null, "No directory specified for the test suite");

			Path file = suite.dir().resolve(suite.name() + "." + format.defaultExtension());

			// Existing files are never overwritten; throwing here leaves files already written for
			// earlier suites in place.
			if (Files.exists(file)) {
				throw new IOException("File already exists: " + file);
			}

			try (OutputStream out = Files.newOutputStream(file)) {
				write(suite, out, suites);
			}
		}
	}

	/**
	 * Write the suite to the {@link OutputStream out}.  Includes must be resolved externally.
	 */
	public void write(final TestSuite suite, final OutputStream out) throws IOException {
		// This throwaway queue collects the children, so they appear as include statements but are
		// not written themselves.
		write(suite, out, Queues.<TestSuite>newArrayDeque());
	}

	private void write(final TestSuite suite, final OutputStream out, final Queue<TestSuite> includes) throws IOException {
		// Replaced on every call, so the writer always targets the current stream.
		this.writer = RDFWriters.to(out, format).orElseThrow(() -> new IllegalArgumentException("Unsupported format"));

		writer.start();

		writer.namespace("", TestVocab.NS);

		// One blank node is the subject of every include statement in this file.
		final BNode include = Values.bnode();

		Test defaults = suite.defaults();
		// The null second argument tells writeTest to use the DEFAULTS subject and compare against
		// a fresh Test.
		writeTest(defaults, null);

		for (Testable testable : suite.tests) {
			if (testable instanceof Test) {
				writeTest(((Test) testable), defaults);
			}
			else if (testable instanceof TestSuite) {
				final TestSuite child = (TestSuite) testable;

				includes.add(child);

				// Example: suite dir /a with child dir /a/b named c gives "b/c.ttl", the file written for
				// the child. The child's directory must be non-null.
				Path childPath = child.dir().resolve(child.name() + "." + format.defaultExtension());

				// relativize throws if one path is absolute and the other relative, so the
				// parent's directory must match the child's in kind.
				final Path relativePath = suite.dir().relativize(childPath);

				writer.handle(Values.statement(include, TestVocab.INCLUDE, Values.literal(relativePath.toString())));
			}
			else {
				throw new IllegalArgumentException("Unrecognized test type: " + testable.getClass());
			}
		}

		writer.end();
	}

	private void writeTest(final Test test, final Test defaults) {
		IRI subj;
		Test def = defaults;
		if (defaults == null) {
			subj = TestVocab.DEFAULTS;
			def = new Test();
		}
		else {
			// A test's IRI is its name appended to NS, so names must be valid in an IRI.
			subj = Values.iri(TestVocab.NS, test.name());

			writer.handle(Values.statement(subj, RDF.TYPE, TestVocab.TEST));
		}

		writeValue(subj, TestVocab.SERVER, test.server(), def.server(), Datatype.STRING);
		writeValue(subj, TestVocab.DATABASE, test.db(), def.db(), Datatype.STRING);
		writeValue(subj, TestVocab.QUERY_FILE, test.queryFile(), def.queryFile(), Datatype.STRING);

		// Reasoning is held as a string. A null test value under a non-null default is written as
		// boolean false. The value and default passed here are chosen only so that writeValue sees
		// them differ and writes the statement.
		if (test.isReasoning() == null && def.isReasoning() != null) {
			writeValue(subj, TestVocab.REASONING, false, true, Datatype.BOOLEAN);
		} else if (Objects.equals(test.isReasoning(), "default") && !Objects.equals(def.isReasoning(), "default")) {
            // Likewise, "default" under a different default value is written as boolean true. Any
            // other case writes the string itself.
            writeValue(subj, TestVocab.REASONING, true, false, Datatype.BOOLEAN);
        } else {
            writeValue(subj, TestVocab.REASONING, test.isReasoning(), def.isReasoning(), Datatype.STRING);
        }

		writeValue(subj, TestVocab.RESULT_FILE, test.resultFile(), def.resultFile(), Datatype.STRING);
		writeValue(subj, TestVocab.RESULT_COUNT, test.resultCount(), def.resultCount(), Datatype.INTEGER);
		writeValue(subj, TestVocab.RESULT_ORDERED, test.isResultOrdered(), def.isResultOrdered(), Datatype.BOOLEAN);
		writeValue(subj, TestVocab.EXPECTED_TIME, test.expectedTime(), def.expectedTime(), Datatype.INTEGER);
		writeValue(subj, TestVocab.FAILURE_THRESHOLD, test.failureThreshold(), def.failureThreshold(), Datatype.INTEGER);
		writeValue(subj, TestVocab.WARMUPS, test.warmups(), def.warmups(), Datatype.INTEGER);
		writeValue(subj, TestVocab.RUNS, test.runs(), def.runs(), Datatype.INTEGER);
		writeValue(subj, TestVocab.IGNORE, test.isIgnored(), def.isIgnored(), Datatype.BOOLEAN);
	}

	private void writeValue(IRI subj, IRI pred, Object value, Object defaultValue, Datatype dt) {
		// For example, runs 5 with a default of 5 writes nothing, while runs 10 writes "10" as an
		// integer literal.
		if (value != null && !Objects.equals(value, defaultValue)) {
			writer.handle(Values.statement(subj, pred, Values.literal(value.toString(), dt)));
		}
	}
}
