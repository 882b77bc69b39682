/*
 * Extends the literal index with bulk loading of entries, export as an array and removal of all
 * entries.
 */
package com.selrobex.drasator.db.index.literals;

import java.util.Collection;
import java.util.function.IntFunction;

/**
 * Interface for a mutable {@link LiteralIndex}
  */
interface MutableLiteralIndex extends LiteralIndex {

    void add(Collection<LiteralEntry> entries);

    LiteralEntry[] toArray(IntFunction<LiteralEntry[]> allocator);

    void clear();
}
