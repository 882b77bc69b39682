package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

/**
 * <p>A wrapper of a {@link StatementSource} which mediates all constants in terms of a {@link MappingDictionary}.</p>
 *
 */
public class StatementSourceQuadSource extends DelegatingStatementSource implements QuadSource {

	private final MappingDictionary mDict;

	public StatementSourceQuadSource(StatementSource theStatementSource, MappingDictionary theDict) {
		super(theStatementSource);
		mDict = theDict;
	}

	@Override
	public CloseableIterator<Quad> iterator() {
		// Each call builds a new iterator over a fresh statements() call, and closing it closes
		// only that statement iterator.
		return new CloseableIterator.AbstractCloseableIterator<Quad>() {
			/**
			 * The wrapped iterator
			 */
			private final StatementIterator mIter = statements();

			@Override
			public void close() throws RuntimeException {
				mIter.close();
			}

			@Override
			protected Quad computeNext() {
				if (mIter.hasNext()) {
					// Every term goes through mDict.add, and the long values it returns become the
					// quad's positions.
					Statement aStatement = mIter.next();
					Resource aContext = aStatement.context();
					// the default graph is mapped to -1 rather than added to the dictionary
					return Quads.create(mDict.add(aStatement.subject()),
							mDict.add(aStatement.predicate()),
							mDict.add(aStatement.object()),
							aContext.equals(Values.DEFAULT_GRAPH) ? -1L : mDict.add(aContext));
				}
				else {
					// Reaching the end does not close mIter, so callers must still call close().
					return endOfData();
				}
			}
		};
	}
}
