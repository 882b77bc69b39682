package com.selrobex.common.rdf.impl;

import com.selrobex.common.rdf.StatementIteration;
import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.ParserConfig;
import org.openrdf.rio.RDFFormat;

/**
 * Static helper methods for creating or manipulating statement iterations.
 *
 */
public final class StatementIterations {

	/**
	 * the empty statement iteration which never returns anything
	 */
	private static final StatementIteration EMPTY = new AbstractStatementIteration<Exception>() {
		@Override
		public Statement next() throws Exception {
			// Follows Iterator's contract: calling next on an exhausted iteration throws.
			throw new NoSuchElementException();
		}

		@Override
		public boolean hasNext() throws Exception {
			return false;
		}

		@Override
		public void close() throws Exception {

		}
	};

	private StatementIterations() {
		// Blocks instantiation even through reflection; this class holds only static helpers.
		throw new AssertionError();
	}

	/**
	 * Create a statement iteration from an input stream
	 * @param theInput The inputstream (will be consumed)
	 * @param theFormat The RDF Format of data from the InputStream
	 * @param theParserConfig The parser config
	 * @return A UnmodifiableStatementIteration
	 */
	public static StatementIteration<IOException> create(InputStream theInput, RDFFormat theFormat, ParserConfig theParserConfig) {
		return create(theInput, theFormat, theParserConfig, null);
	}

	/**
	 * Create a statement iteration from an input stream
	 * @param theInput The inputstream (will be consumed)
	 * @param theFormat The RDF Format of data from the InputStream
	 * @param theParserConfig The parser configuration to use
	 * @param theContext The context to cast the statements to.
	 * @return A UnmodifiableStatementIteration
	 */
	public static StatementIteration<IOException> create(InputStream theInput, RDFFormat theFormat, ParserConfig theParserConfig, Resource theContext) {
		// The stream is parsed lazily by StreamStatementIteration as the iteration advances.
		return new StreamStatementIteration(RDFStreams.forStream(theInput).format(theFormat).config(theParserConfig).context(theContext).build());
	}

	/**
	 * Create a statement iteration from a file
	 * @param theFile The file to read
	 * @param theFormat The format of the file
	 * @param theParserConfig The parser configuration to use
	 * @param theContext The desired context
	 * @return A UnmodifiableStatementIteration
	 */
	public static StatementIteration<IOException> create(File theFile, RDFFormat theFormat, ParserConfig theParserConfig, Resource theContext) {
		return new StreamStatementIteration(RDFStreams.forFile(theFile).format(theFormat).config(theParserConfig).context(theContext).build());
	}

	/**
	 * Create a statement iteration from a single RDF Stream
	 * @param theStream The rdf stream
	 * @return A UnmodifiableStatementIteration
	 */
	public static StatementIteration<IOException> create(RDFStream theStream) {
		return new StreamStatementIteration(theStream);
	}

	/**
	 * Create a statement iteration of several RDF Streams
	 * @param theStream The RDF Streams
	 * @return A UnmodifiableStatementIteration
	 */
	public static StatementIteration<IOException> create(RDFStream... theStream) {
		return new StreamStatementIteration(Arrays.asList(theStream));
	}

	/**
	 * Create a statement iteration of a collection of RDF Streams
	 * @param theStreams The RDF Streams
	 * @return A UnmodifiableStatementIteration
	 */
	public static StatementIteration<IOException> create(List<RDFStream> theStreams) {
		return new StreamStatementIteration(theStreams);
	}

	/**
	 * Create a statement iteration from the given iterable
	 * @param theStatements The iterable containing the statements to set
	 * @return A UnmodifiableStatementIteration
	 */
	public static StatementIteration<Exception> create(final Iterable<Statement> theStatements) {
		// The iterator is taken once, when the iteration is created, so the result is single-pass.
		return new StatementIteration<Exception>() {
			final Iterator<Statement> mIter = theStatements.iterator();

			public Iterable<Namespace> namespaces() throws Exception {
				// Unlike the other Iterable and iterator wrappers, this one reports
				// Namespaces.DEFAULT rather than no namespaces.
				return Namespaces.DEFAULT;
			}

			public Statement next() throws Exception {
				return mIter.next();
			}

			public boolean hasNext() throws Exception {
				return mIter.hasNext();
			}

			public void close() throws Exception {

			}
		};
	}

	/**
	 * Create an empty statement iteration.
	 * @return An iteration of no statements.
	 */
	public static <T extends Exception> StatementIteration<T> empty() {
		// One shared instance is returned for every T. Its hasNext is always false, so it never
		// throws an exception of type T.
		return EMPTY;
	}

	/**
	 * Create a statement iteration from the given iterator of Statements
	 * @param theIterator the iterator from which to create the iteration
	 * @return An unmodifiable statement iteration
	 */
	public static StatementIteration create(final Iterator<Statement> theIterator) {
		// Wraps the caller's iterator directly, so advancing that iterator elsewhere also advances
		// this iteration. The base class supplies an empty namespace list.
		return new AbstractStatementIteration() {
			@Override
			public Statement next() throws Exception {
				return theIterator.next();
			}

			@Override
			public boolean hasNext() throws Exception {
				return theIterator.hasNext();
			}

			@Override
			public void close() throws Exception {

			}
		};
	}

	/**
	 * Create a new statement iterator which uses the Function to transform each statement returned
	 * @param theIter The base iteration
	 * @param theFunction The transformation
	 * @return The transformed iteration
	 */
	public static <E extends Exception> StatementIteration<E> transform(final StatementIteration<E> theIter, final Function<Statement, Statement> theFunction) {
		return new StatementIteration<E>() {
			@Override
			public Iterable<Namespace> namespaces() throws E {
				return theIter.namespaces();
			}

			@Override
			public Statement next() throws E {
				// The function runs lazily, once per call to next. Namespaces of the base
				// iteration pass through untransformed.
				return theFunction.apply(theIter.next());
			}

			@Override
			public boolean hasNext() throws E {
				return theIter.hasNext();
			}

			@Override
			public void close() throws E {
				// Closing the transformed view also closes the base iteration.
				theIter.close();
			}
		};
	}

	/**
	 * Wrap an iteration so that it reports the given namespaces in addition to its own
	 * @param theIter The base iteration
	 * @param theNamespaces The additional namespaces
	 * @return The wrapped iteration
	 */
	public static <E extends Exception> StatementIteration<E> withNamespaces(final StatementIteration<E> theIter, final Iterable<Namespace> theNamespaces) {
		return new StatementIteration<E>() {
			@Override
			public Iterable<Namespace> namespaces() throws E {
				// The base namespaces come first, then the extras, and duplicates are kept. For
				// example, two rdf prefixes both appear. Both sources are read again on every
				// call.
				return Iterables.concat(theIter.namespaces(), theNamespaces);
			}

			@Override
			public Statement next() throws E {
				return theIter.next();
			}

			@Override
			public boolean hasNext() throws E {
				return theIter.hasNext();
			}

			@Override
			public void close() throws E {
				theIter.close();
			}
		};
	}
}
