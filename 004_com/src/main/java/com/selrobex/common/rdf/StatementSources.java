package com.selrobex.common.rdf;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.FilteredStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utilities for implementations of {@link StatementSource}.
 * </p>
 */
public final class StatementSources {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatementSources.class);

	/**
	 * The empty statement source singleton.
	 */
	private static final StatementSource EMPTY = new EmptyStatementSource();

	/**
	 * Utility class, no construction.
	 */
	private StatementSources() {
		// Thrown so that even a reflective call cannot create an instance.
		throw new AssertionError();
	}

	/**
	 * Close the given statement source, logging any error.
	 *
	 * @param theSource the source to close
	 */
	public static void closeQuietly(StatementSource theSource) {
		try {
			// A null source is ignored. Close failures are logged and never rethrown.
			if (theSource != null) {
				theSource.close();
			}
		} catch (Exception e) {
			LOGGER.error("There was an error closing a statement source.", e);
		}
	}

	/**
	 * <p>Return an empty source.</p>
	 *
	 * @return an empty statement source
	 */
	public static StatementSource empty() {
		// The same instance is shared by every caller.
		return EMPTY;
	}

	/**
	 * <p>Return a concat source for the provided {@link StatementSource}s</p>
	 *
	 * @param theSource           the source of the statements
	 * @return the concat statement source
	 */
	public static StatementSource concat(final Iterable<StatementSource> theSource) {
		// The sources are copied now, so later changes to theSource do not change what is read.
		return new ConcatStatementSource(ImmutableList.copyOf(theSource));
	}

	/**
	 * <p>Return a concat source for the provided {@link StatementSource}s</p>
	 *
	 * @param theSource           the source of the statements
	 * @return the concat statement source
	 */
	public static StatementSource concat(final StatementSource theSource, final StatementSource theOther, final StatementSource... theRest) {
		// Order is theSource, theOther, then theRest in array order.
		return new ConcatStatementSource(Lists.newArrayList(Iterables.concat(Lists.newArrayList(theSource, theOther), new ArrayIterable<>(theRest))));
	}

	/**
	 * Copy the context resource of data emitted from the {@code src} to another context resource of {@code targetContext}.
	 *
	 * @param src the source data to copy
	 * @param sourceContext the source context resource
	 * @param targetContext the target context resource
	 * @return a {@link StatementSource source} that produces the same data as {@code src} but emits the
	 *         data in {@code targetContext}
	 */
	public static StatementSource copyContext(final StatementSource src, final Resource sourceContext, final Resource targetContext) {
		// targetContext becomes the context of every emitted statement. sourceContext is only
		// reported through getSourceContext().
		return new ContextCopyStatementSourceImpl(src, sourceContext, targetContext);
	}

	/**
	 * Add a context resource to the emitted data by providing a constant value.
	 *
	 * @param src the base data source
	 * @param context the context resource to use
	 * @return a {@link StatementSource source} that produces statements which
	 *         differ from {@code src} only in which context resource they report
	 */
	public static StatementSource usingContext(final StatementSource src,final Resource context) {
		return new ContextOverrideStatementSource(src, context);
	}

	/**
	 * Add a fallback context resource for data emitted from {@code src} that
	 * does not specify a context resource itself.
	 *
	 * @param src the base data source
	 * @param context the fallback context resource to use
	 * @return a {@link StatementSource source} that produces statements which
	 *         differ from {@code src} only in having specific context resource
	 *         instead of unspecified ones
	 */
	public static StatementSource withFallbackContext(StatementSource src, final Resource context) {
		// A source that already has a context is returned unchanged, and context is then ignored.
		// Otherwise context must not be null, because the fallback constructor rejects it.
		Resource aContext = src.getContext();
		if (aContext != null) {
			return src;
		}

		return new ContextFallbackStatementSource(src, context);
	}

	/**
	 * Return a Graph built from the statements from the source.
	 *
	 * @param theSrc the source
	 * @return a Graph created from the statements in the source
	 * @throws IOException if there is an error converting the source to
	 *                     a model
	 */
	public static Set<Statement> toModel(StatementSource theSrc) throws IOException {
		Set<Statement> aGraph = new HashSet<Statement>();

		StatementIterator aIter = null;
		try {
			// Any failure, including one from statements() itself, reaches the caller as an
			// IOException.
			aIter = theSrc.statements();
			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}

			return aGraph;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			// The iterator is closed whether or not reading succeeded.
			AutoCloser.close(aIter);
		}
	}

	/**
	 * Return the number of statements in the source
	 * 
	 * @param theSrc the source
	 * @return the number of statements
	 * @throws IOException if there is an error reading the source
	 */
	public static long size(StatementSource theSrc) throws IOException {
		StatementIterator aIter = null;
		try {
			long aSize=0L;
			aIter = theSrc.statements();
			// Counting reads the whole source through a fresh iterator, so each call costs a full
			// pass.
			while (aIter.hasNext()) {
				aIter.next();
				aSize++;
			}
			
			return aSize;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally {
			AutoCloser.close(aIter);
		}
	}

	/**
	 * Write this source to the provided {@link OutputStream} in the provided {@code theFormat} format.
	 *
	 * @param theSource   the source to write out
	 * @param theFormat the format in which to write the data
	 * @param theOutputStream     the {@link OutputStream} to which the data will be written
	 * @return the number of statements written
	 * @throws IOException any errors during the process
	 */
	public static long write(StatementSource theSource, RDFFormat theFormat, OutputStream theOutputStream) throws IOException {
		// Namespaces default to those of the source's iterator, and no progress is shown.
		return write(theSource, RDFWriters.to(theOutputStream, theFormat).get());
	}

	/**
	 * Write this source to the provided {@link RDFWriter}.
	 *
	 * @param theSource   the source to write out
	 * @param theWriter   the {@link RDFWriter} to which the statements will be written
	 * @return the number of statements written
	 * @throws IOException any errors during the process
	 */
	public static long write(StatementSource theSource, RDFWriter theWriter) throws IOException {
		return write(theSource, Optional.<Iterable<Namespace>>empty(), theWriter);
	}

	/**
	 * Write this source to the provided {@link RDFWriter}.
	 *
	 * @param theSource   the source to write out
	 * @param theWriter   the {@link RDFWriter} to which the statements will be written
	 * @param theNamespaces the set of namespaces to export
	 * @return the number of statements written
	 * @throws IOException any errors during the process
	 */
	public static long write(StatementSource theSource, Optional<Iterable<Namespace>> theNamespaces, RDFWriter theWriter) throws IOException {
		return write(theSource, theNamespaces, theWriter, false);
	}

	/**
	 * Write this source to the provided {@link RDFWriter}.
	 * 
	 * @param theSource the source to write out
	 * @param theWriter the {@link RDFWriter} to which the statements will be written
	 * @param theNamespaces the set of namespaces to export
	 * @param theMonitor show a progress monitor for the export while it's happening
	 * @return the number of statements written
	 * @throws IOException any errors during the process
	 */
	public static long write(StatementSource theSource, Optional<Iterable<Namespace>> theNamespaces, RDFWriter theWriter, boolean theMonitor) throws IOException {
		// The iterator is opened before the try, and only the try's finally closes it.
		StatementIterator aIter = theSource.statements();

		final long aSize = theSource.estimatedCount();
		final String aMessage = "Exporting";

		final ProgressMonitor aMonitor;
		
		if (!theMonitor) {
			aMonitor = ProgressMonitor.silent();
		}
		else if (aSize == -1L) {
			aMonitor = ProgressMonitor.minimal(aMessage, System.out);
		}
		else {
			aMonitor = ProgressMonitor.create(aMessage, aSize, System.out);
		}
		
		try {
			// The monitor is advanced in steps of 1024 rather than per statement, which limits
			// updates.
			final long aInterval = 1024L;

			long aCount = 0L;

			// The writer receives start, then every namespace, then the statements, then end.
			theWriter.start();
			
			// Given namespaces replace the iterator's, but aIter.namespaces() is still evaluated
			// because orElse takes a value.
			final Iterable<Namespace> aNamespaces = theNamespaces.orElse(aIter.namespaces());
			
			for (final Namespace aNamespace : aNamespaces) {
				theWriter.namespace(aNamespace.prefix(), aNamespace.iri());
			}

			while (aIter.hasNext()) {
				// The count is raised before the statement is written. With 2500 statements the
				// monitor gets 1024 at 1024 and 1024 at 2048.
				if ((++aCount % aInterval) == 0) {
					aMonitor.increment(aInterval);
				}

				theWriter.handle(aIter.next());
			}

			theWriter.end();
			
			// This adds the remainder: for 2500, 2500 % 1024 = 452, so the monitor reaches 2500 in
			// total.
			aMonitor.increment(aCount % aInterval);

			aMonitor.stop();
			
			return aCount;
		} catch (Exception e) {
			// Any failure from the writer or the iterator is wrapped in an IOException.
			throw new IOException(e);
		} finally {
			AutoCloser.close(aIter);
		}
	}

	/**
	 * <p>Return a potentially filtered view of {@code theSource}.</p>
	 *
	 * @param theSource the backing source
	 * @param theFilter the filter to apply to the source
	 * @return the filtered source
	 */
	public static StatementSource filter(final StatementSource theSource, final Predicate<Statement> theFilter) {
		return new FilteredStatementSource(theSource, theFilter);
	}

	public static StatementSource obfuscated(final StatementSource theSource, final RDFObfuscator theObfuscator) {
		return new ObfuscatedStatementSource(theSource, theObfuscator);
	}

	private static final class EmptyStatementSource extends AbstractStatementSource {

		@Override
		public StatementIterator statements() {
			return StatementIterators.empty();
		}
	}

	private static final class ObfuscatedStatementSource extends AbstractStatementSource {

		private final StatementSource mSource;

		private final RDFObfuscator mObfuscator;

		private ObfuscatedStatementSource(final StatementSource theSource, final RDFObfuscator theObfuscator) {
			super();

			mSource = theSource;
			mObfuscator = theObfuscator;
		}

		@Override
		public StatementIterator statements() {
			return StatementIterators.withNamespaces(StatementIterators.transform(mSource.statements(), mObfuscator),
					mObfuscator.namespaces());
		}
	}
}
