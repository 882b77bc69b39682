/*
 * Combines several statement sources into one, holding its own immutable copy of the source list.
 * statements() handles sources of type StreamStatementSource differently from the rest: their raw
 * streams are pooled into one StreamStatementIterator, while every other source contributes its
 * own iterator, and the pieces are chained through a MultiStatementIterator. close() closes every
 * source and reports all failures together. The flags answer for the whole group:
 * containsVirtual() is true if any source contains virtual assertions, and inMemory() is true only
 * if all sources are in memory.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.impl.StreamStatementIterator;
import com.selrobex.common.rdf.impl.StreamStatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.drasator.stark.Resource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A <code>StatementSource</code> that is composed of multiple <code>StatementSource</code>s
 */
final class ConcatStatementSource implements StatementSource {

	private final ImmutableList<StatementSource> mSources;

	/**
	 * Create a new {@link ConcatStatementSource}
	 *
	 * @param theSources the sources
	 */
	public ConcatStatementSource(final List<StatementSource> theSources) {
		// The caller's list is copied, so later changes to it do not affect this source; Guava's
		// copyOf rejects null elements with a NullPointerException.
		mSources = ImmutableList.copyOf(theSources);
	}

	/**
	 * Return the sources which are composed by this concatenation source
	 *
	 * @return the sources
	 */
	public Iterator<StatementSource> sources() {
		return mSources.iterator();
	}

	@Override
	public void close() throws IOException {
		StringBuilder aBuilder = new StringBuilder();

		boolean aExceptionThrown = false;

		// Each close runs in its own try block, so one failure does not stop the remaining sources
		// from being closed.
		for (StatementSource aSrc : mSources) {
			try {
				aSrc.close();
			}
			catch (Exception e) {
				aExceptionThrown = true;
				aBuilder.append(e.getMessage())
				        .append("\n");
			}
		}

		if (aExceptionThrown) {
			// Messages are joined one per line, and trim drops the trailing newline.
			throw new IOException("Multiple exceptions were thrown, messages were: " + aBuilder.toString().trim());
		}
	}

	@Override
	public StatementIterator statements() {
		List<StatementIterator> aIterList = Lists.newArrayListWithExpectedSize(mSources.size());
		List<RDFStream> aStreams = Lists.newArrayListWithExpectedSize(mSources.size());

		for (StatementSource aSrc : mSources) {
			if (aSrc instanceof StreamStatementSource) {
				aStreams.addAll(aSrc.streams());
			}
			else {
				try {
					aIterList.add(aSrc.statements());
				}
				catch (RuntimeException e) {
					// Iterators opened from earlier sources are closed before rethrowing, so a
					// failure part way through does not leave them open.
					aIterList.forEach(CloseableIterator::closeQuietly);
					throw e;
				}
			}
		}

		// Pooled streams are read as a single iterator that always comes last. For sources [stream
		// S1, plain A, stream S2], A's statements come first, then those of S1 and S2.
		if (!aStreams.isEmpty()) {
			StreamStatementIterator aStreamIter = new StreamStatementIterator(aStreams);
			if (aIterList.isEmpty()) {
				return aStreamIter;
			}

			aIterList.add(aStreamIter);
		}

		return new MultiStatementIterator(aIterList);
	}

	@Override
	public Resource getContext() {
		// The sources may each have a different context, so the combination reports none.
		return null;
	}

	@Override
	public List<RDFStream> streams() {

		List<RDFStream> aStreams = Lists.newArrayList();

		for (StatementSource aSource : mSources) {
			aStreams.addAll(aSource.streams());
		}

		return aStreams;
	}

	@Override
	public boolean containsVirtual() {
		return mSources.stream()
			.anyMatch(StatementSource::containsVirtual);
	}

	@Override
	public boolean inMemory() {
		// With no sources this returns true, because Iterables.all is true for an empty
		// collection.
		return Iterables.all(mSources, StatementSource::inMemory);
	}
}
