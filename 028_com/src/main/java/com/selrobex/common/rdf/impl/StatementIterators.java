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
 * <p>Factory methods for creating {@link StatementIterator statement iterators} from various sources.
 * </p>
 *
 *
 */
public final class StatementIterators {

	/**
	 * Shared by every caller of empty(). It holds no state, so closing it any number of times has
	 * no effect.
	 */
	private static final StatementIterator EMPTY = new StatementIterator() {
		@Override
		public Statement next() {
			// Follows the Iterator contract for a call to next() past the end.
			throw new NoSuchElementException();
		}

		@Override
		public boolean hasNext() {
			return false;
		}

		@Override
		public void close() {
		}
	};

	private StatementIterators() {
		// Blocks instantiation even through reflection.
		throw new AssertionError();
	}

	public static StatementIterator create(final InputStream theInput, final RDFFormat theFormat, final Options theParserConfig) {
		// Statements parsed this way get no context.
		return create(theInput, theFormat, theParserConfig, null);
	}

	/**
	 * Create a new {@link StatementIterator} from the {@code theInput} InputStream.
	 *
	 * @param theInput        the input stream
	 * @param theFormat       the format of the input
	 * @param theParserConfig the parser options
	 * @param theContext      the context
	 * @return the {@link StatementIterator}
	 */
	public static StatementIterator create(final InputStream theInput, final RDFFormat theFormat, final Options theParserConfig, final Resource theContext) {
		return new StreamStatementIterator(RDFStreams.forStream(theInput).format(theFormat).config(theParserConfig).context(theContext).build());
	}

	public static StatementIterator create(final File theFile, final RDFFormat theFormat, final Options theParserConfig, final Resource theContext) {
		return new StreamStatementIterator(RDFStreams.forFile(theFile.toPath()).format(theFormat).config(theParserConfig).context(theContext).build());
	}

	public static StatementIterator create(final RDFStream theStream) {
		return new StreamStatementIterator(theStream);
	}

	public static StatementIterator create(final RDFStream... theStream) {
		// Zero arguments produce an iterator over an empty list of streams.
		return new StreamStatementIterator(Arrays.asList(theStream));
	}

	public static StatementIterator create(final List<RDFStream> theStreams) {
		return new StreamStatementIterator(theStreams);
	}

	public static StatementIterator create(final Iterable<Statement> theStatements) {

		// The Iterable's iterator is taken once, when this is created. Namespaces are always the
		// default set.
		final StatementIterator aResult = new StatementIterator() {

			final Iterator<Statement> mIter = theStatements.iterator();

			@Override
			public Namespaces namespaces() {
				return Namespaces.DEFAULT;
			}

			@Override
			public Statement next() {
				return mIter.next();
			}

			@Override
			public boolean hasNext() {
				return mIter.hasNext();
			}

			@Override
			public void close() {
				// Only marks the release. An Iterable holds nothing to close.
				Disposables.markReleased(this);
			}
		};
		// Paired with markReleased in close(). An iterator that is never closed stays recorded as
		// created.
		Disposables.markCreated(aResult);

		return aResult;
	}

	/**
	 * Return an empty statement iterator.
	 *
	 * @return the iterator
	 */
	public static StatementIterator empty() {
		return EMPTY;
	}

	/**
	 * Convert the {@link CloseableIterator statement iterator} in to a {@link StatementIterator}.
	 *
	 * @param theIterator the iterator
	 * @return the statement iterator
	 */
	public static StatementIterator create(final CloseableIterator<Statement> theIterator) {
		// The converted iterator reports no namespaces.
		return create(theIterator, ImmutableNamespaces.empty());
	}

	public static StatementIterator create(final CloseableIterator<Statement> theIterator, final Namespaces theNamespaces) {
		final StatementIterator aResult = new StatementIterator() {
			@Override
			public Namespaces namespaces() {
				return theNamespaces;
			}

			@Override
			public Statement next() {
				return theIterator.next();
			}

			@Override
			public boolean hasNext() {
				return theIterator.hasNext();
			}

			@Override
			public void close() {
				// Marked released before the wrapped iterator is closed, so the mark happens even
				// if that close throws.
				Disposables.markReleased(this);

				theIterator.close();
			}
		};
		Disposables.markCreated(aResult);

		return aResult;
	}

	/**
	 * Transform the {@code theFunction} over the {@code theIter}.
	 *
	 * @param theIter     the iterator
	 * @param theFunction the transformation function
	 * @return the statement iterator
	 */
	public static StatementIterator transform(final StatementIterator theIter, final Function<Statement, Statement> theFunction) {
		final StatementIterator aResult = new StatementIterator() {
			@Override
			public Namespaces namespaces() {
				return theIter.namespaces();
			}

			@Override
			public Statement next() {
				// The function runs lazily and gives exactly one result per input, so it can
				// change statements but cannot drop them.
				return theFunction.apply(theIter.next());
			}

			@Override
			public boolean hasNext() {
				return theIter.hasNext();
			}

			@Override
			public void close() {
				Disposables.markReleased(this);

				// Closing the transformed iterator also closes the source iterator.
				theIter.close();
			}
		};
		Disposables.markCreated(aResult);

		return aResult;
	}

	/**
	 * Adds the additional {@link Namespaces} to the {@code theIter} {@link StatementIterator}.
	 *
	 * @param theIter       the iterator
	 * @param theNamespaces the additional namespaces
	 * @return the statement iterator
	 */
	public static StatementIterator withNamespaces(final StatementIterator theIter, final Namespaces theNamespaces) {
		// Not registered with Disposables. close() goes straight to the wrapped iterator.
		return new StatementIterator() {
			@Override
			public Namespaces namespaces() {
				// Combined again on every call, from the wrapped iterator's namespaces followed by
				// the additional ones.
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
