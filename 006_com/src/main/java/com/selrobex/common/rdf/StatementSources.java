package com.selrobex.common.rdf;

import com.selrobex.common.collect.Iterables2;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.openrdf.model.Graphs;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.common.rdf.impl.StatementIterations;
import com.selrobex.common.rdf.rio.RDFObfuscator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.OutputStream;

import org.openrdf.model.Graph;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General utilities for {@link StatementSource}s
 *
 */
public final class StatementSources {

	private static final Logger LOGGER = LoggerFactory.getLogger(StatementSources.class);

	/**
	 * A singleton instance of the empty source
	 */
	private static final StatementSource EMPTY = new EmptyStatementSource();

	/**
	 * Cannot instantiate
	 */
	private StatementSources() {
		throw new AssertionError();
	}

	/**
	 * Close the source, ingore errors, and log them
	 *
	 * @param theSource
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
	 * Return an empty source.
	 *
	 * @return
	 */
	public static StatementSource empty() {
		return EMPTY;
	}

	/**
	 * Create a new source, using the given source objects as a concatenation of their statements
	 *
	 * @param theSource
	 * @return
	 */
	public static StatementSource concat(final Iterable<StatementSource> theSource) {
		return new ConcatStatementSource(ImmutableList.copyOf(theSource));
	}

	/**
	 * Return a new source, using the given source objects as a concatenation of their statements
	 *
	 * @param theSource
	 * @param theOther
	 * @param theRest
	 * @return
	 */
	public static StatementSource concat(final StatementSource theSource, final StatementSource theOther, final StatementSource... theRest) {
		return new ConcatStatementSource(Lists.newArrayList(Iterables.concat(Lists.newArrayList(theSource, theOther),
																			 Iterables2.forArray(theRest))));
	}

	/**
	 * Return a new source which uses the given context.  All statements from the given source will be returned within the
	 * given context
	 *
	 * @param theSrc
	 * @param theContext
	 * @return
	 */
	public static StatementSource usingContext(final StatementSource theSrc, final Resource theContext) {
		return new ContextOverrideStatementSource(theSrc, theContext);
	}

	/**
	 * Read all statements from the given source into an in-memory graph.
	 *
	 * @param theSrc the source to read from
	 * @return the new graph containing all statements in the source
	 */
	public static Graph toGraph(final StatementSource theSrc) throws IOException {
		Graph aGraph = Graphs.contextGraph();
		
		StatementIteration<Exception> aIter = null;
		
		try {
			aIter = theSrc.iteration();
			
			while (aIter.hasNext()) {
				aGraph.add(aIter.next());
			}
			
			return aGraph;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally {
			Iterations.closeQuietly(aIter);
		}
	}

	/**
	 * Compute the size of a StatementSource as the number of statements in it.
	 * @param theSrc  the source to read from
	 * @return the number of statements in the source.
	 */
	public static long size(final StatementSource theSrc) throws IOException {
		StatementIteration<Exception> aIter = null;
		
		try {
			long aSize = 0;
			aIter = theSrc.iteration();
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
			Iterations.closeQuietly(aIter);
		}
	}
	
	/**
	 * Write the source to the given output stream, using the given format
	 *
	 * @param theSource
	 * @param theFormat
	 * @param theOutputStream
	 * @throws java.io.IOException
	 * @throws RDFHandlerException
	 */
	public static long write(final StatementSource theSource, final RDFFormat theFormat, final OutputStream theOutputStream) throws IOException, RDFHandlerException {
		return write(theSource, Rio.createWriter(theFormat, theOutputStream));
	}

	/**
	 * Write the source to the given writer
	 *
	 * @param theSource
	 * @param theWriter
	 * @throws java.io.IOException
	 * @throws RDFHandlerException
	 */
	public static long write(final StatementSource theSource, final RDFWriter theWriter) throws IOException, RDFHandlerException {
		return write(theSource, Optional.<Iterable<Namespace>>absent(), theWriter);
	}

	/**
	 * Write the source to the given writer
	 *
	 * @param theSource
	 * @param theNamespaces
	 * @param theWriter
	 * @throws java.io.IOException
	 * @throws RDFHandlerException
	 */
	public static long write(final StatementSource theSource, final Optional<Iterable<Namespace>> theNamespaces, final RDFWriter theWriter) throws IOException, RDFHandlerException {
		StatementIteration<Exception> aIter = theSource.iteration();
		
		try {
			long aCount = 0;
			
			theWriter.startRDF();
			
			Iterable<Namespace> aNamespaces = theNamespaces.or(aIter.namespaces());
			
			for (Namespace aNamespace : aNamespaces) {
				theWriter.handleNamespace(aNamespace.getPrefix(), aNamespace.getName());
			}
			
			while(aIter.hasNext()) {
				aCount++;
				
				theWriter.handleStatement(aIter.next());
			}

			theWriter.endRDF();

			return aCount;
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		finally {
			Iterations.closeQuietly(aIter);
		}
	}
	
	/**
	 * Wrap the source to obfuscate the statements.
	 * @param theSource  a source.
	 * @param theObfuscator  a obfuscator for the statements.
	 * @return a statement source containing the obfuscated statements of the wrapped source.
	 */
	public static StatementSource obfuscated(final StatementSource theSource, final RDFObfuscator theObfuscator) {
		return new ObfuscatedStatementSource(theSource, theObfuscator);
	}

	/**
	 * A source which contains no statements
	 */
	private static final class EmptyStatementSource extends AbstractStatementSource {
		@Override
		public <E extends Exception> StatementIteration<E> iteration() throws IOException {
			return StatementIterations.empty();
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
        public <E extends Exception> StatementIteration<E> iteration() throws IOException {
            return StatementIterations.withNamespaces(StatementIterations.transform(mSource.iteration(), mObfuscator),
                                                      mObfuscator.namespaces());
        }
    }
}
