/*
 * Builder that turns the values added to it into a finished BPlusTree.
 */
package com.selrobex.drasator.index.disk.btree;

import com.selrobex.drasator.index.IndexedCollectionBuilder;

import java.io.IOException;

public interface BPlusTreeBuilder<T> extends IndexedCollectionBuilder<T> {
    BPlusTree<T> build() throws IOException;
}
