package com.selrobex.drasator.index;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.drasator.metadata.Metadata;

/**
 * The data behind one set of indexes: lookup of ternary, binary and unary indexes by order, plus
 * base data, strategy, index manager, options and lifecycle. update returns an IndexDataCommit
 * holding both the base and the new data.
 */
public interface IndexData extends IndexGroup, AutoDisposable, AutoCloseable {

    /**
     * Get the ternary index for the order
     * @return {@code null} if the index does not exist in this index
     */
    TernaryIndex getTernaryIndex(IndexOrder theOrder);

    /**
     * Get the binary index for the order
     * @return {@code null} if the index does not exist in this index
     */
    BinaryIndex getBinaryIndex(IndexOrder theOrder);

    /**
     * Get the unary index for the order
     * @return {@code null} if the index does not exist in this index
     */
    UnaryIndex getUnaryIndex(IndexOrder theOrder);

    /**
     * Get the base index data
     * @return this if no other base index exists
     */
    IndexData getBaseData();

    /**
     * Get the index strategy for this index data
     */
    IndexStrategy getIndexStrategy();

    /**
     * Get the index manager for this data
     */
    IndexedCollectionManager getIndexManager() throws IndexException;

    /**
     * Get the options for the database
     */
    Metadata getOptions();

    /**
     * Check if closed
     */
    boolean isClosed();

    /**
     * Close the open resources.
     */
    void close() throws IndexException;

    /**
     * Dispose of the open resources
     */
    void dispose();

    /**
     * Update the underlying index data
     */
    IndexDataCommit update(IndexWriterDataMap theWriterDataMap) throws IndexException;

    void persist() throws IndexException;
}
