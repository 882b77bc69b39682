/*
 * Stores characteristic sets in a trie keyed by each set's signature keys; add, addAll and size
 * all work through getTrie().
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.trie.Trie;

import java.util.Collection;

public interface CharacteristicSets<T extends CharacteristicSet> extends Disposable {

    Trie<T> getTrie();

    default void addAll(Collection<T> theSets) {
        theSets.forEach(this::add);
    }

    default void add(T theCharSet) {
        getTrie().put(theCharSet.signature().getKeys(), theCharSet);
    }

    default long size() {
        return getTrie().size();
    }
}
