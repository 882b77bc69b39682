/*
 * Hash table built on the spilling hash tape, with the tape's uniqueness mode turned off, the
 * opposite of DefaultHashSet. Creation and selection go through the shared base, while key lookups
 * and membership checks are answered by the spilling companion created here. Stores go through the
 * inherited put, so the companion checks for modification before any bytes are written.
 * Construction always ends in the package-private constructor; the public overloads fill in a null
 * collection factory, Utilities.DUMMY_INDEX when no key estimate is given, and
 * OperationTracker.DEFAULT when no tracker is given.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashTable;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashTable;
import com.selrobex.memory.structure.impl.hashtable.spilling.impl.SpillingSupportedHashTableImpl;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.util.Utilities;

/**
 * The companion type is ConventionalSpillingSupportedHashTable, which supplies lookUpByKey in
 * addition to the members the base uses.
 */
public final class DefaultHashTable extends BaseConventionalHashTable<HashTable, ConventionalSpillingSupportedHashTable> implements HashTable {

    public DefaultHashTable(int theSpillingBufferSize,
                            MemoryContext theMemoryContext,
                            MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                            Comparator mDefaultComparator) {
        // With no estimate, Utilities.DUMMY_INDEX is passed to the partition-count calculation in
        // the base constructor.
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mDefaultComparator, null, Utilities.DUMMY_INDEX, OperationTracker.DEFAULT);
    }

    public DefaultHashTable(int theSpillingBufferSize,
                            MemoryContext theMemoryContext,
                            MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                            Comparator mDefaultComparator,
                            int theEstimatedKeysCount) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mDefaultComparator, null, theEstimatedKeysCount, OperationTracker.DEFAULT);
    }

    public DefaultHashTable(int theSpillingBufferSize,
                            MemoryContext theMemoryContext,
                            MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                            Comparator mDefaultComparator,
                            OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mDefaultComparator, null, Utilities.DUMMY_INDEX, theOperationTracker);
    }

    public DefaultHashTable(int theSpillingBufferSize,
                            MemoryContext theMemoryContext,
                            MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                            Comparator mDefaultComparator,
                            int theEstimatedKeysCount,
                            OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mDefaultComparator, null, theEstimatedKeysCount, theOperationTracker);
    }

    /**
     * Package-private constructor that every public overload delegates to; it also accepts a
     * collection factory, which the public overloads fill with null.
     */
    DefaultHashTable(int theSpillingBufferSize,
                            MemoryContext theMemoryContext,
                            MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                            Comparator mDefaultComparator,
                            CollectionFactory<HashTable> theCollectionFactory,
                            int theEstimatedKeysCount,
                            OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, mDefaultComparator, theCollectionFactory, theEstimatedKeysCount, theOperationTracker);
        // Runs after super(), which has built both mMemoryHashTape and the companion, so the tape
        // is not in uniqueness mode when the first put arrives.
        mMemoryHashTape.setUniquenessMode(false);
    }
    
    @Override
    public void gotoHashTable(int theId) {
        // Selects the table id on both the tape and the spilling companion, so later lookups and
        // puts act on the same table.
        super.gotoTable(theId);
    }

    @Override
    public int createHashTable() {
        return super.create();
    }

    @Override
    public TapeIterator lookUpByKey(ByteReader theKeyReader) {
        // The companion answers from memory and spilled data alike and returns a tape iterator
        // over the matches; call gotoHashTable first so the right table is searched.
        return mSpillingSupportHashTable.lookUpByKey(theKeyReader);
    }

    @Override
    public boolean contains(ByteReader theKeyReader) {
        // Membership is decided by the companion and not by the tape alone, so keys that have been
        // spilled also count.
        return mSpillingSupportHashTable.contains(theKeyReader);
    }

    @Override
    protected HashTable getCollection() {
        return this;
    }

    @Override
    protected ConventionalSpillingSupportedHashTable createSpillingSupportHashTable(ConventionalMemoryHashTape theMemoryHashTape, OperationTracker theOperationTracker) {
        return new SpillingSupportedHashTableImpl(mSpillingBufferSize,
                mDiskDataBlocksWriter,
                mDiskDataBlocksReader,
                mAddressingSpaceDefaultFileWriter,
                mAddressingSpaceDefaultFileReader,
                mMemoryHashTape,
                mMemoryContext,
                mMemoryBlockChainFactory,
                theOperationTracker);
    }
}
