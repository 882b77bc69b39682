package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.trie.Trie;

/**
 * Collection of characteristic sets stored in a trie keyed by their signature.
 */
public interface CharacteristicSets<T extends CharacteristicSet> extends Disposable {
    Trie<T> getTrie();

    /**
     * The trie key is the signature's key sequence, so lookups must use those same keys.
     */
    default void add(T theCharSet) {
        getTrie().put(theCharSet.signature().getKeys(), theCharSet);
    }

    default long size() {
        return getTrie().size();
    }
}
