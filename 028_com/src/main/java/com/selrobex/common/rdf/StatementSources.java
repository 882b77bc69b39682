package com.selrobex.common.rdf;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.FilteredStatementSource;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.impl.StreamStatementIterator;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.selrobex.common.rdf.rio.RDFStream;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatementSources {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatementSources.class);

	/**
	 * One shared instance, so empty() always returns the same object.
	 */
	private static final StatementSource EMPTY = new EmptyStatementSource();

	private StatementSources() {
		// Prevents instantiation through reflection of this class of static helpers.
		throw new AssertionError();
	}

	/**
	 * Null is accepted. Close failures are logged and swallowed, never rethrown.
	 */
	public static void closeQuietly(final StatementSource theSource) {
		try {
			if (theSource != null) {
				theSource.close();
			}
		}
		catch (Exception e) {
			LOGGER.error("There was an error closing a statement source.", e);
		}
	}

	/**
	 * Return an empty statement source
	 *
	 * @return a statement source with no statements
	 */
	public static StatementSource empty() {
		return EMPTY;
	}

	/**
	 * Return a new statement source which is composed of the provided statement sources
	 *
	 * @param theSource the sources
	 * @return the concatenated source
	 */
	public static StatementSource concat(final Iterable<StatementSource> theSource) {
		return new ConcatStatementSource(ImmutableList.copyOf(theSource));
	}

	/**
	 * Return a new statement source which is composed of the remaining provided statement sources
	 *
	 * @param theSource the sources
	 * @return the concatenated source
	 */
	public static StatementSource concat(final StatementSource theSource, final StatementSource theOther, final StatementSource... theRest) {
		// theSource and theOther come first, followed by theRest in order.
		return new ConcatStatementSource(Lists.newArrayList(Iterables.concat(Lists.newArrayList(theSource, theOther),
		                                                                     new ArrayIterable<>(theRest))));
	}

	/**
	 * Return a <code>StatementSource</code> which copies statements from <code>theSourceContext</code> into the <code>theTargetContext</code> context
	 *
	 * @param theSrc the source to copy
	 * @param theSourceContext the source context
	 * @param theTargetContext the target context
	 * 
	 * @return a source which copies the context of the statements
	 */
	public static StatementSource copyContext(final StatementSource theSrc, final Resource theSourceContext, final Resource theTargetContext) {
		return new ContextCopyStatementSourceImpl(theSrc, theSourceContext, theTargetContext);
	}

	/**
	 * Return a <code>StatementSource</code> which applies the context <code>theContext</code> to each of the statements
	 *
	 * @param theSrc the source to expose
	 * @param theContext the context to apply
	 * 
	 * @return a source which applies a context to the statements
	 */
	public static StatementSource usingContext(final StatementSource theSrc, final Resource theContext) {
		return new ContextOverrideStatementSource(theSrc, theContext);
	}

	/**
	 * Return a {@code StatementSource} which applies the context {@code theContext} if a statement does not provide its
	 * own context.
	 *
	 * @param theSrc     the source to expose
	 * @param theContext the context to apply
	 * @return a source which applies a context to statements missing a context
	 */
	public static StatementSource withFallbackContext(final StatementSource theSrc, final Resource theContext) {
		// A source with its own context is returned unchanged, and theContext is ignored for it.
		if (theSrc.getContext() != null) {
			return theSrc;
		}
		else {
			return new ContextFallbackStatementSource(theSrc, theContext);
		}
	}

	/**
	 * Create a set representing the statements read from the given <code>StatementSource</code>
	 *
	 * @param theSrc the source to read the statements from
	 * 
	 * @return the statements
	 * @throws java.io.IOException
	 */
	public static Set<Statement> toModel(final StatementSource theSrc) throws IOException {
		// A HashSet collapses duplicate statements, so the result can be smaller than
		// size(theSrc).
		final Set<Statement> aGraph = new HashSet<>();
		StatementIterator aIter = null;
		try {
			aIter = theSrc.statements();

			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}

		}
		catch (Exception e) {
			// Any failure, including unchecked ones from the iterator, is wrapped as an
			// IOException. The iterator is closed in either case.
			throw new IOException(e);
		}
		finally {
			AutoCloser.close(aIter);
		}

		return aGraph;
	}

	/**
	 * Return the number of statements in the provided statement source
	 *
	 * @param theSrc the source
	 * @return the number of statements the source encapsulates
	 * @throws java.io.IOException
	 */
	public static long size(final StatementSource theSrc) throws IOException {
		StatementIterator aIter = null;
		try {
			// The count comes from a full iteration and never from estimatedCount.
			long aSize = 0;
			aIter = theSrc.statements();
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
	 * Write the statements using the specified format to the output stream
	 *
	 * @param theSource the statements to write
	 * @param theFormat the format to write them in
	 * @param theOutputStream the output to write them to
	 * @return the number of statements written
	 * @throws IOException
	 */
	public static long write(final StatementSource theSource, final RDFFormat theFormat, final OutputStream theOutputStream) throws IOException {
		return write(theSource, RDFWriters.to(theOutputStream, theFormat).get());
	}

	/**
	 * Write the statements to the given writer
	 *
	 * @param theSource the statements to write
	 * @param theWriter the writer to write them with
	 * @return the number of statements written
	 * @throws IOException
	 */
	public static long write(final StatementSource theSource, final RDFWriter theWriter) throws IOException {
		return write(theSource, Optional.empty(), theWriter);
	}

	/**
	 * Write the statements to the given writer
	 *
	 * @param theSource the statements to write
	 * @param theNamespaces the namespaces to write
	 * @param theWriter the writer to write them with
	 * @return the number of statements written
	 * @throws IOException 
	 */
	public static long write(final StatementSource theSource, Optional<Iterable<Namespace>> theNamespaces, final RDFWriter theWriter) throws IOException {
		return write(theSource, theNamespaces, theWriter, false);
	}

	/**
	 * Write the statements to the given writer
	 *
	 * @param theSource the statements to write
	 * @param theNamespaces the namespaces to write
	 * @param theWriter the writer to write them with
	 * @param theMonitor whether to report progress to standard out
	 * @return the number of statements written
	 * @throws IOException 
	 */
	public static long write(final StatementSource theSource, Optional<Iterable<Namespace>> theNamespaces, final RDFWriter theWriter, boolean theMonitor) throws IOException {
		final StatementIterator aIter = theSource.statements();
		// This may be NO_ESTIMATE, in which case the monitor shows progress without a total.
		long aSize = theSource.estimatedCount();
		String aMessage = "Exporting";
		final ProgressMonitor aMonitor = !theMonitor ? ProgressMonitor.silent()
				                                   : aSize == -1 ? ProgressMonitor.minimal(aMessage, System.out)
				                                                 : ProgressMonitor.create(aMessage, aSize, System.out);

		try {
			long aInterval = 1024L, aCount = 0L;
			theWriter.start();
			
			// Namespaces given by the caller replace those of the iterator rather than being
			// merged with them.
			Iterable<Namespace> aNamespaces = theNamespaces.orElse(aIter.namespaces());
			
			for(Namespace aNamespace: aNamespaces) {
				theWriter.namespace(aNamespace.prefix(), aNamespace.iri());
			}
			
			while (aIter.hasNext()) {
				// report progress once per full interval; the remainder is reported at the end
				if ((++aCount % aInterval) == 0L) {
					aMonitor.increment(aInterval);
				}
				theWriter.handle(aIter.next());
			}
			theWriter.end();
			// This reports the part of the last interval. For example, 2500 statements report 1024
			// twice during the loop and 2500 % 1024 = 452 here, 2500 in all.
			aMonitor.increment(aCount % aInterval);
			aMonitor.stop();
			return aCount;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally {
			// Only the iterator is closed here. The source stays open and belongs to the caller.
			AutoCloser.close(aIter);
		}
	}

	/**
	 * Return a source which applies the filter {@code theFilter} to a source
	 *
	 * @param theSource the source statements
	 * @param theFilter the filter to apply
	 * 
	 * @return a filtered view of the provided source
	 */
	public static StatementSource filter(final StatementSource theSource, final Predicate<Statement> theFilter) {
		return new FilteredStatementSource(theSource, theFilter);
	}

	/**
	 * Return a source which obfuscates the provided source according to the provided obfuscator
	 * @param theSource the source to obfuscate
	 * @param theObfuscator the obfuscator
	 * @return a source which lazily obfuscates the statements
	 */
	public static StatementSource obfuscated(final StatementSource theSource, final RDFObfuscator theObfuscator) {
		return new ObfuscatedStatementSource(theSource, theObfuscator);
	}

	/**
	 * Only containsVirtual changes; every other call goes to theSource.
	 */
	public static StatementSource virtual(final StatementSource theSource) {
		return new DelegatingStatementSource(theSource) {
			@Override
			public boolean containsVirtual() {
				return true;
			}
		};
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
			mSource = theSource;
			mObfuscator = theObfuscator;
		}

		@Override
		public StatementIterator statements() {
			return StatementIterators.withNamespaces(StatementIterators.transform(mSource.statements(), mObfuscator),
			                                         mObfuscator.namespaces());
		}
	}

	public static class RDFStreamStatementSource implements StatementSource {

		private final RDFStream mRdfStream;
		private final Closeable mCloseable;

		public RDFStreamStatementSource(RDFStream rdfStream) {
			mRdfStream = rdfStream;
			// A no-op closer, so close() never needs a null check.
			mCloseable = () -> {};
		}

		public RDFStreamStatementSource(RDFStream rdfStream, Closeable closeable) {
			mRdfStream = rdfStream;
			mCloseable = closeable;
		}

		@Override
		public StatementIterator statements() {
			// Each call builds a new iterator over the same single stream.
			return new StreamStatementIterator(streams());
		}

		@Override
		public Resource getContext() {
			// A raw stream carries no source-level context.
			return null;
		}

		@Override
		public List<RDFStream> streams() {
			return Collections.singletonList(mRdfStream);
		}

		@Override
		public void close() throws IOException {
			mCloseable.close();
		}
	}
}
