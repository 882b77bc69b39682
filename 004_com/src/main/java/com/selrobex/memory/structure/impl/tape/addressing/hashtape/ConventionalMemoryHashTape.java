/*
 * Hash tape contract specialised to a conventional open-addressing table of memory blocks and a
 * conventional hash-table context. Beyond the general partition handling, it adds access to the
 * whole-key and per-partition hash codes and a way to set up the context from a ByteReader. It
 * also lets the caller replace the comparator while keeping a default and a hash comparator
 * available, and switch uniqueness on or off. Elements are combined through a long-valued merge
 * call.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;

import java.util.function.Supplier;

public interface ConventionalMemoryHashTape extends MemoryHashTape<ConventionalOpenAddressingTable<MemoryBlock>, ConventionalHashTableContext> {
    int getHashCode();

    int getPartitionHashCode();

    void updatePartitionHashCode(MemoryBlock partition, int hashCode);

    void initContext(ByteReader hashReader);

    void setComparator(Comparator comparator);

    Comparator getDefaultComparator();

    HashComparator getHashComparator();

    /**
     * Exposed as a Supplier rather than as a Comparator value.
     */
    Supplier<Comparator> getComparatorHolder();

    Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier();

    void setUniquenessMode(boolean uniquenessMode);

    /**
     * Takes and returns plain longs: an address, the data block, a payload and a merge mode.
     */
    long mergeElements(long address, MemoryBlock data, long payLoad, long mergeMode);
}
