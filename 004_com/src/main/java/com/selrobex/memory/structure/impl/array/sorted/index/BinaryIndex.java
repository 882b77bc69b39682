package com.selrobex.memory.structure.impl.array.sorted.index;

import com.selrobex.common.io.ByteReader;

import java.io.Closeable;

/**
 * Index which is common for memory and binary
 */
public interface BinaryIndex extends Closeable {

    long slotsCount();

    ByteReader getSource();

    /**
     * Both default to no-ops. An index kept in memory needs no opening or closing.
     */
    default void open() {

    }

    @Override
    default void close() {

    }
}
