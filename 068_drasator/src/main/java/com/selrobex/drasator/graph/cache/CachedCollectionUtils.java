/*
 * Null-tolerant helpers for the cached collections, whose dictionaries and multimaps are created
 * lazily: each helper treats a null container as empty and returns an empty iterator, zero or
 * false, or does nothing.
 */
package com.selrobex.drasator.graph.cache;

import com.selrobex.drasator.graph.collections.FailSafeIterationDictionary;
import com.selrobex.drasator.graph.collections.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

class CachedCollectionUtils {


    static <O> Iterator<O> valuesOf(FailSafeIterationDictionary<?, O> theMap) {
        return (theMap == null) ? Collections.emptyIterator() : theMap.iterator();
    }

    /**
     * Looks each key up in turn and skips keys with no entry, so the iterator yields at most one
     * value per key, in the order of the keys.
     */
    static <K,V> Iterator<V> lookup(Map<K,V> theMap, Collection<K> theKeys) {
        return (theMap == null) ? Collections.emptyIterator() :
                theKeys.stream().map(theMap::get).filter(Objects::nonNull).iterator();

    }

    static <K,V, D extends Multimap<K,V>> Iterator<V> lookup(D theMultimap, K theKey) {
        return (theMultimap == null) ? Collections.emptyIterator() : theMultimap.get(theKey).iterator();
    }

    /**
     * Yields all values of every key in turn, so a key listed twice has its values returned twice.
     */
    static <K,V, D extends Multimap<K,V>> Iterator<V> lookup(D theMultimap, Collection<K> theKeys) {
        return (theMultimap == null) ? Collections.emptyIterator() :
                theKeys.stream().flatMap(theKey->theMultimap.get(theKey).stream()).iterator();
    }

    static int sizeOf(FailSafeIterationDictionary<?,?> theMap) {
        return (theMap == null) ? 0 : theMap.size();
    }

    static void clear(FailSafeIterationDictionary<?, ?> theMap) {
        if(theMap != null) {
            theMap.clear();
        }
    }

    static <Key> boolean containsKey(FailSafeIterationDictionary<Key, ?> theDictionary, Key theKey) {
        return (theDictionary != null && theDictionary.keySet().contains(theKey));
    }

    static <Key> boolean containsKeys(FailSafeIterationDictionary<Key, ?> theDictionary, Collection<Key> theKeys) {
        // An empty key collection gives true for any non-null dictionary and false for a null one.
        return (theDictionary != null && theDictionary.keySet().containsAll(theKeys));
    }

    public static <K> void remove(Multimap<K, ?> theMultimap, K theKey) {
        if(theMultimap != null) {
            theMultimap.removeAll(theKey);
        }
    }
}
