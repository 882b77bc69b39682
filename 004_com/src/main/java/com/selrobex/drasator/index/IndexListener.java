package com.selrobex.drasator.index;

/**
 * <p>Indicates an interest in hearing about items added to, or loaded from, an index.</p>
 *
 */
public interface IndexListener<T> {

    /**
     * <p>Indicates that {@code theElement} has been added or loaded from an index.</p>
     *
     * @param theElement   An element added or loaded from an index
     */
    void added(T theElement);

    /**
     * <p>Indicates that {@code theElement} has been removed from the index.</p>
     *
     * @param theElement   An element removed from an index
     */
    void removed(T theElement);

    /**
     * <p>Indicates the indexing operation is finished.</p>
     */
    void finish();
}
