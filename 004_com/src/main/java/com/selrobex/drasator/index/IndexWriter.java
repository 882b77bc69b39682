package com.selrobex.drasator.index;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * Interface to the internal structured indexes.
 *
 *
 */
public interface IndexWriter extends IndexAccessor, ListenableIndex<Quad> {

    /**
     * Adds statements to the underlying storage.
     *
     * @return an updater for adding statements to the index.
     */
    IndexUpdater<Quad> add();

    /**
     * Add all of the statements in <tt>theSrc</tt> to the index.
     */
    void add(StatementSource theSrc) throws IndexException;

    /**
     * Remove statements from the underlying storage.
     *
     * @return an updater for removing statements from the index.
     */
    IndexUpdater<Quad> remove();

    /**
     * Remove all of the statements in <tt>theSrc</tt> from the index.
     */
    void remove(StatementSource theSrc) throws IndexException;

    void clear() throws IndexException;

    /**
     * Get a consistent reader for the underlying index.
     */
    IndexReader getReader();

    /**
     * Set a value for an index-level metadata property
     * @param p property to set
     * @param value value to set
     * @param <T> type of value
     */
    <T> void set(MetaProperty<T> p, T value);

    /**
     * @return {@code true} only if there is a transaction in progress.
     */
    boolean isInTransaction();

    void sync() throws IndexException;
}
