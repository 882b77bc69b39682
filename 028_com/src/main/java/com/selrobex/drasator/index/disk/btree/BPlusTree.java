package com.selrobex.drasator.index.disk.btree;

import com.selrobex.common.base.Disposable;
import com.selrobex.drasator.index.IndexedCollection;

/**
 * <p>
 *     Base interface for a b+ tree. A b+ tree is really two different trees in the same structure:
 *     A linear, ordered tree at the bottom, and an ordered, hierachical index to those pages above the leaf nodes.
 * </p>
 *
 * @param <T> The generic type that should be stored in the tree */
public interface BPlusTree<T> extends Disposable, IndexedCollection<T> {

    /**
     * Return a new copy of the given b+tree, ideally as a read-only copy
     * 
     * @return the copy
     */
	@Override
    BPlusTree<T> copy();

    /**
     * Returns true if the tree is read-only.
     * @return readonly
     */
    boolean isReadOnly();

    /**
     * Returns the keys associated with this tree.
     * The keys allow access to the primary data stored in pages
     *
     * @return keys
     */
    Keys<T> getKeys();
}
