package com.selrobex.drasator.index;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * <p>A bit redundant with the {@link com.selrobex.drasator.index.IndexAccessor} interface, but allows for fully indicating the capabilities of the implementations.</p>
 *
 */
public interface IndexWriter extends IndexAccessor, ListenableIndex<Quad> {
	/**
	 * Return an {@link IndexUpdater} for adding {@link Quad} elements to the index
	 *
	 * @return
	 */
	IndexUpdater<Quad> add();

	/**
	 * Add the statements from the {@link StatementSource} into the index
	 *
	 * @param theSource
	 */
	void add(StatementSource theSource) throws IndexException;

	/**
	 * Return an {@link IndexUpdater} for removing {@link Quad} elements from the index
	 *
	 * @return
	 */
	IndexUpdater<Quad> remove();

	/**
	 * Remove the statements from the {@link StatementSource} from the index
	 *
	 * @param theSource
	 */
	void remove(StatementSource theSource) throws IndexException;

	/**
	 * Clear all data from the index object
	 * @throws IndexException
	 */
	void clear() throws IndexException;

	/**
	 * Return a reader for the index
	 */
	IndexReader getReader();

	/**
	 * Store the provided meta property
	 */
	<T> void set(MetaProperty<T> theProperty, T theValue);

	boolean isInTransaction();

	void sync() throws IndexException;
}
