/*
 * Presents an ordered list of statement sources as one source. statements() gathers the RDF
 * streams of stream-backed sources into a single StreamStatementIterator and reads it after the
 * iterators of the other sources, in series, through MultiStatementIterator. close() closes every
 * source before reporting any failure.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.rdf.impl.StreamStatementIterator;
import com.selrobex.common.rdf.impl.StreamStatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.Resource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

final class ConcatStatementSource implements StatementSource {
	private final ImmutableList<StatementSource> mSources;

	public ConcatStatementSource(List<StatementSource> theSources) {
		mSources = ImmutableList.copyOf(theSources);
	}

	public Iterator<StatementSource> sources() {
		return mSources.iterator();
	}

	@Override
	public void close() throws IOException {
		StringBuilder aBuilder = new StringBuilder();
		boolean aExceptionThrown = false;

		for (StatementSource aSrc : mSources) {
			try {
				aSrc.close();
			}
			catch (Exception e) {
				aExceptionThrown = true;
				aBuilder.append(e.getMessage()).append("\n");
			}
		}

		if (aExceptionThrown) {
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
				aIterList.add(aSrc.statements());
			}
		}

		// Stream statements come last, so sources [stream A, plain B] yield B's statements before
		// A's.
		if (!aStreams.isEmpty()) {
			StreamStatementIterator aStreamIter = new StreamStatementIterator(aStreams);
			// With only stream-backed sources the stream iterator is returned unwrapped; no
			// sources at all gives an empty MultiStatementIterator.
			if (aIterList.isEmpty()) {
				return aStreamIter;
			}
			aIterList.add(aStreamIter);
		}

		return new MultiStatementIterator(aIterList);
	}

	@Override
	public Resource getContext() {
		// A null context lets withFallbackContext wrap a concatenation.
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
}
