package com.selrobex.common.rdf;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Resource;

/**
 * Iterable implementations are used to efficiently concatenate multiple {@link StatementSource} implementations
 * into a single source of statements
 *
 */
final class ConcatStatementSource implements StatementSource, Iterable<StatementSource> {

	/**
	 * The sources in this source
	 */
	private final ImmutableList<StatementSource> mSources;

	/**
	 * Create a new ConcatStatementSource, wrapping the source objects
	 * @param theSources
	 */
	public ConcatStatementSource(final List<StatementSource> theSources) {
		mSources = ImmutableList.copyOf(theSources);
	}

	/**
	 * Return a new iterator over all sources
	 *
	 * @return
	 */
	@Override
	public Iterator<StatementSource> iterator() {
		return mSources.iterator();
	}

	@Override
	public void close() throws IOException {
		StringBuilder aBuilder = new StringBuilder();
		boolean aExceptionThrown = false;

		for (StatementSource aSrc : this) {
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
			throw new IOException("Multiple exceptions were thrown, messages were: " + aBuilder.toString().trim());
		}
	}

	/**
	 * Return a concatenated iterator over all sources
	 *
	 * @param <E>
	 * @return
	 */
	@Override
	public <E extends Exception> StatementIteration<E> iteration() throws IOException {
		List<StatementIteration<E>> aIterList = Lists.newArrayListWithExpectedSize(mSources.size());

		boolean aAllOpened = false;
		try {
			for (StatementSource aSrc : this) {
				aIterList.add(aSrc.iteration());
			}
			aAllOpened = true;
		}
		finally {
			if (!aAllOpened) {
				for (StatementIteration<E> aIter : aIterList) {
					try {
						aIter.close();
					}
					catch (Exception theCloseE) {
						// keep closing the remaining iterations; the original exception is propagated
					}
				}
			}
		}

		try {
			return new MultiStatementIteration<E>(aIterList);
		}
		catch (Exception theE) {
			Throwables.propagateIfInstanceOf(theE, IOException.class);

			throw new IOException(theE);
		}
	}

	/**
	 * As this source is a collection of many sources, there is no one source to associate with here
	 *
	 * @return
	 */
	@Override
	public Resource getContext() {
		return null;
	}
}
