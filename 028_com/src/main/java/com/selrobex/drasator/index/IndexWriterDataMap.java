package com.selrobex.drasator.index;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.List;

/**
 * Pending writer data grouped by IndexOrder. close() narrows the thrown exception to
 * IndexException.
 */
public interface IndexWriterDataMap extends AutoCloseable {

	boolean isCleared();

	boolean hasContext();

	List<IndexWriterData> getData(IndexOrder theOrdering);

	IndexListenerList<Quad> getListeners();

	/**
	 *
	 * @param theAddition
	 * @param theSorted
	 * @param theEstimatedSize
	 * @return
	 */
	IndexUpdater<Quad> createUpdater(final boolean theAddition, final boolean theSorted, final Integer theEstimatedSize);

	/**
	 * Add the statements from the {@link StatementSource} into the index
	 *  @param theSource
	 *
	 */
	void add(StatementSource theSource) throws IOException, IndexException;

	/**
	 * Remove the statements from the {@link StatementSource} from the index
	 *  @param theSource
	 *
	 */
	void remove(StatementSource theSource) throws IOException, IndexException;

	IndexDataCommit applyChanges(IndexData theIndexData,
	                             Metadata theMetadata) throws IndexException;

	void reset() throws IndexException;

	void clear() throws IndexException;

	void waitForUpdates();

	/**
	 * Cleanup the collection of underlying iterables.
	 */
	@Override
	void close() throws IndexException;

	IndexData getIndexData();

	/**
	 * Return true if the update is cancelled
	 */
	default boolean isCancelled() {
		// Never cancelled by default. Implementations that support cancellation override this.
		return false;
	}
}
