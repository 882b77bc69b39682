package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.io.RDFFormat;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Static utility methods which are useful for creating or
 * manipulating {@link StatementIterator}s.
 */
public final class StatementIterators {

	/**
	 * Singleton of an empty iterator.
	 */
	private static final StatementIterator EMPTY = new AbstractStatementIterator() {
		@Override
		public Statement next() {
			throw new NoSuchElementException();
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		// Shared by every empty() caller, so close does nothing and the instance stays usable
		// afterwards.
		@Override
		public void close() {
		}
	};

	private StatementIterators() {
		// Thrown so that even reflective instantiation of this utility class fails.
		throw new AssertionError();
	}

	/**
	 * Wrap the given {@code theInput} as an {@link StatementIterator}, parsing it
	 * according to the given {@code theFormat} and using the {@code theParserConfig} to configure the parser
	 *
	 * @param theInput        the {@link InputStream} to be parsed
	 * @param theFormat       the {@link RDFFormat} to parse as
	 * @param theParserConfig the {@link Options} used to configure the parser
	 * @return a {@link StatementIterator} using {@code theInput}
	 */
	public static StatementIterator create(final InputStream theInput, final RDFFormat theFormat, final Options theParserConfig) {
		// The cast selects the four-argument InputStream overload, passing a null context.
		return create(theInput, theFormat, theParserConfig, (Resource) null);
	}

	/**
	 * Wrap the given {@code theInput} as an {@link StatementIterator}, parsing it
	 * according to the given {@code theFormat} and using the {@code theParserConfig}
	 * to configure the parser, with the given {@code theContext}
	 * as the context.
	 *
	 * @param theInput        the {@link InputStream} to be parsed
	 * @param theFormat       the {@link RDFFormat} to parse as
	 * @param theParserConfig the {@link Options} used to configure the parser
	 * @param theContext      the context (graph) to associate with statements
	 * @return a {@link StatementIterator} using {@code theInput}
	 */
	public static StatementIterator create(final InputStream theInput, final RDFFormat theFormat, final Options theParserConfig, final Resource theContext) {
		return new StreamStatementIterator(RDFStreams.forStream(theInput).format(theFormat).config(theParserConfig).context(theContext).build());
	}

	/**
	 * Wrap the given {@code theFile} as an {@link StatementIterator}, parsing it
	 * according to the given {@code theFormat} and using the {@code theParserConfig} to configure the parser
	 *
	 * @param theFile         the {@link File} to be parsed
	 * @param theFormat       the {@link RDFFormat} to parse as
	 * @param theParserConfig the {@link Options} used to configure the parser
	 * @param theContext      the context (graph) to associate with statements
	 * @return a {@link StatementIterator} using {@code theFile}
	 */
	public static StatementIterator create(final File theFile, final RDFFormat theFormat, final Options theParserConfig, final Resource theContext) {
		// Converts the File to a Path; otherwise this is the same as the InputStream overload.
		return new StreamStatementIterator(RDFStreams.forFile(theFile.toPath()).format(theFormat).config(theParserConfig).context(theContext).build());
	}

	public static StatementIterator create(final RDFStream theStream) {
		return new StreamStatementIterator(theStream);
	}

	public static StatementIterator create(final RDFStream... theStream) {
		return new StreamStatementIterator(Arrays.asList(theStream));
	}

	public static StatementIterator create(final List<RDFStream> theStreams) {
		return new StreamStatementIterator(theStreams);
	}

	/**
	 * Return a {@link StatementIterator} over the given {@code theStatements}.
	 *
	 * @param theStatements an {@link Iterable} of {@link Statement}s
	 * @return a {@link StatementIterator} over the given {@code theStatements}
	 */
	public static StatementIterator create(final Iterable<Statement> theStatements) {
		// Unlike the CloseableIterator overload, this one reports Namespaces.DEFAULT rather than
		// empty namespaces, and close leaves theStatements alone.
		StatementIterator aResult = new StatementIterator() {

			// The iterator is taken once, when the wrapper is created, so the wrapper is
			// single-pass.
			final Iterator<Statement> mIter = theStatements.iterator();

			public Namespaces namespaces() {
				return Namespaces.DEFAULT;
			}

			public Statement next() {
				return mIter.next();
			}

			public boolean hasNext() {
				return mIter.hasNext();
			}

			public void close() {
				Disposables.markReleased(this);
			}
		};

		// Registered after construction; close marks it released.
		Disposables.markCreated(aResult);

		return aResult;
	}

	/**
	 * Return an empty {@link StatementIterator}
	 *
	 * @return an empty {@link StatementIterator}
	 */
	public static StatementIterator empty() {
		// Always the same shared instance, so closing it has no effect on other callers.
		return EMPTY;
	}

	/**
	 * Return a {@link StatementIterator} which wraps the given {@code theIterator}.
	 * <p>
	 * The namespaces for the returned {@link StatementIterator} are empty, and closing the
	 * returned {@link StatementIterator} will close the wrapped iterator.
	 *
	 * @param theIterator the wrapped iterator
	 * @return a {@link StatementIterator} wrapping {@code theIterator}
	 */
	public static StatementIterator create(final CloseableIterator<Statement> theIterator) {
		return create(theIterator, ImmutableNamespaces.empty());
	}

	/**
	 * Return a {@link StatementIterator} which wraps the given {@code theIterator},
	 * with the given {@code theNamespaces}.
	 * <p>
	 * Closing the returned {@link StatementIterator} will close the wrapped iterator.
	 *
	 * @param theIterator   the wrapped iterator
	 * @param theNamespaces the iterator namespaces
	 * @return a {@link StatementIterator} wrapping {@code theIterator}
	 */
	public static StatementIterator create(final CloseableIterator<Statement> theIterator, final Namespaces theNamespaces) {
		StatementIterator aResult = new StatementIterator() {

			public Namespaces namespaces() {
				return theNamespaces;
			}

			public Statement next() {
				return theIterator.next();
			}

			public boolean hasNext() {
				return theIterator.hasNext();
			}

			public void close() {
				// Marked released before theIterator is closed, so the release is recorded even if
				// that close throws.
				Disposables.markReleased(this);

				theIterator.close();
			}
		};

		Disposables.markCreated(aResult);

		return aResult;
	}

	/**
	 * Return a {@link StatementIterator} which wraps the given {@code theIter}.
	 *
	 * @param theIter     the wrapped iterator
	 * @param theFunction the transformation function
	 * @return a transformed iterator using {@code theIter}
	 */
	public static StatementIterator transform(final StatementIterator theIter, final Function<Statement, Statement> theFunction) {
		StatementIterator aResult = new StatementIterator() {

			public Namespaces namespaces() {
				return theIter.namespaces();
			}

			public Statement next() {
				// theFunction runs on each next() call, not ahead of time; hasNext is untouched,
				// so the function maps statements but never drops them.
				return theFunction.apply(theIter.next());
			}

			public boolean hasNext() {
				return theIter.hasNext();
			}

			public void close() {
				Disposables.markReleased(this);

				theIter.close();
			}
		};

		Disposables.markCreated(aResult);

		return aResult;
	}

	/**
	 * Wraps the given {@link StatementIterator} but adds in the additional namespaces given
	 * <p>
	 * The namespaces for the returned {@link StatementIterator} are the combination of the provided namespaces
	 * and those of the underlying iterator.  Closing the returned {@link StatementIterator}
	 * will close the wrapped iterator.
	 *
	 * @param theIter       the wrapped iterator
	 * @param theNamespaces the additional namespaces to add
	 * @return a {@link StatementIterator} wrapping the given iterator and the additional namespaces
	 */
	public static StatementIterator withNamespaces(final StatementIterator theIter, final Namespaces theNamespaces) {
		// close only delegates to theIter, so closing either the wrapper or theIter ends the same
		// underlying iteration.
		return new StatementIterator() {
			public Namespaces namespaces() {
				// Combined on every call rather than once, so any namespaces theIter reports later
				// are still included.
				return ImmutableNamespaces.of(theIter.namespaces(), theNamespaces);
			}

			@Override
			public Statement next() {
				return theIter.next();
			}

			@Override
			public boolean hasNext() {
				return theIter.hasNext();
			}

			@Override
			public void close() {
				theIter.close();
			}
		};
	}
}
