/*
 * Runs an IndexingStrategy inside one search-index transaction. It opens a search connection and a
 * source index connection, hands the source reader to the strategy (the whole index, or only a
 * change set in the second overload), and commits. On any checked failure it rolls back before
 * rethrowing. Once the try block is entered, both connections are closed in the finally block.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;

import org.openrdf.model.ValueFactory;

public final class IndexingUtils {

	private static final ValueFactory VF = DrasatorValueFactory.instance();

	private IndexingUtils() {}

	/**
	 * Index {@code theSource} without regard to {@code Context}
	 */
	public static void index(SearchIndex theSearchIndex, Index theSource, IndexingStrategy theStrategy)
		throws IndexingException, SearchException {
		// Opened before the try, so a failure here leaves nothing to roll back or close; from here
		// on the finally block owns this connection.
		SearchIndexConnection aConn = theSearchIndex.openConnection();

		IndexConnection aIdxConn = null;

		try {
			aIdxConn = theSource.openConnection();

			IndexReader aReader = aIdxConn.getReader();

			aConn.begin();

			theStrategy.index(aConn, aReader);

			aConn.commit();
		} catch (IndexingException e) {
			aConn.rollback();
			throw e;
		} catch (SearchException e) {
			aConn.rollback();
			throw e;
		}
		catch (IndexException e) {
			aConn.rollback();
			// An IndexException from the source is wrapped, so callers see only the two declared
			// exception types.
			throw new IndexingException(e);
		} finally {
			IndexUtils.closeQuietly(aIdxConn);
			aConn.close();
		}
	}

	/**
	 * Index the {@code theChange}
	 */
	public static void index(SearchIndex theSearchIndex, Index theSource, StatementSource theChange, IndexingStrategy theStrategy)
		throws IndexingException, SearchException {
		SearchIndexConnection aConn = theSearchIndex.openConnection();
		IndexConnection aIdxConn = null;

		try {
			aIdxConn = theSource.openConnection();

			IndexReader aReader = aIdxConn.getReader();

			aConn.begin();

			// The flow matches the full index above, but the strategy also receives theChange, so
			// it can work on just those statements.
			theStrategy.index(aConn, aReader, theChange);

			aConn.commit();
		} catch (IndexingException e) {
			aConn.rollback();
			throw e;
		} catch (SearchException e) {
			aConn.rollback();
			throw e;
		}
		catch (IndexException e) {
			aConn.rollback();
			throw new IndexingException(e);
		} finally {
			IndexUtils.closeQuietly(aIdxConn);
			aConn.close();
		}
	}
}
