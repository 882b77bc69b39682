/*
 * Pairs a key with a value, read through two accessors.
 */
package com.selrobex.drasator.graph;

public interface Property<K, V> {

    K key();

    V value();

}
