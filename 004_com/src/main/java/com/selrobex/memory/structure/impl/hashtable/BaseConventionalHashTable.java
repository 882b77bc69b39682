/*
 * Shared base for the conventional hash set and hash table: it pairs the inherited in-memory hash
 * tape with a spilling companion built by the subclass. Selection is kept in step on both sides,
 * because gotoTable, reset and dispose move the tape and the companion to the same id. Spilling,
 * key iteration, start/stop and sorting are delegated to the companion. Construction order
 * matters: the superclass must build mMemoryHashTape before the companion is created, and the
 * comparator can only be set once the companion exists.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashCollection;
import com.selrobex.memory.structure.impl.tape.ConventionalSpillingSupportedAddressingHashTape;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl.HashTableUtil;
import com.selrobex.memory.structure.sort.SortOrder;

import java.io.IOException;

public abstract class BaseConventionalHashTable<T extends Collection, S extends ConventionalSpillingSupportedHashCollection> extends ConventionalSpillingSupportedAddressingHashTape<T> {

    /**
     * Spilling companion that shares the memory hash tape; nearly every public operation here
     * forwards to it.
     */
    protected final S mSpillingSupportHashTable;


    protected BaseConventionalHashTable(int theSpillingBufferSize,
                                        MemoryContext theMemoryContext,
                                        MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                        Comparator mDefaultComparator,
                                        CollectionFactory<T> theCollectionFactory,
                                        int theEstimatedKeysCount,
                                        OperationTracker theOperationTracker) {


        // The partition count is computed from the memory context, the usage strategy and the
        // estimated key count before the tape exists.
        super(theSpillingBufferSize, theMemoryContext, HashTableUtil.calculatePartitionCount(theMemoryContext,
                theMemoryTypeUsageStrategy, theEstimatedKeysCount, 16),
                theMemoryTypeUsageStrategy, mDefaultComparator, theCollectionFactory, theOperationTracker);

        // Must follow super(), which creates mMemoryHashTape; setComparator on the next line needs
        // this field assigned, because it calls initSorter on it.
        mSpillingSupportHashTable = createSpillingSupportHashTable(mMemoryHashTape, theOperationTracker);
        setComparator(mDefaultComparator);
    }

    @Override
    public void put(ByteReader theReader) throws IOException {
        // The companion checks for modification before any bytes reach the tape.
        mSpillingSupportHashTable.checkModification();
        super.put(theReader);
    }

    public TapeIterator keys() {
        return mSpillingSupportHashTable.keys();
    }

    public void start() {
        mSpillingSupportHashTable.start();
    }

    public void stop() {
        mSpillingSupportHashTable.stop();
    }

    @Override
    public void setComparator(Comparator theComparator) {
        mSpillingSupportHashTable.initSorter(SortOrder.ASC, theComparator);
    }

    /**
     * gotoTable runs first, so both the tape and the companion point at theId before the companion
     * resets.
     */
    public void reset(final int theId) {
        gotoTable(theId);
        mSpillingSupportHashTable.reset();
    }

    @Override
    public void dispose(int theId) {
        super.dispose(theId);
        mSpillingSupportHashTable.gotoId(theId);
        mSpillingSupportHashTable.dispose();
    }

    public void gotoTable(int theId) {
        super.gotoTape(theId);
        mSpillingSupportHashTable.gotoId(theId);
    }

    @Override
    protected void spillTapeToTheDisk() {
        mSpillingSupportHashTable.spillToTheDisk();
    }

    /**
     * The reader is rewound and initContext recomputes the hash codes from the key, so the
     * companion receives the hash code and partition hash code of this blob.
     */
    @Override
    protected void spillBlob(ByteReader theReader) throws IOException {
        resetByteReader(theReader);
        mMemoryHashTape.initContext(theReader);
        mSpillingSupportHashTable.spillBlob(theReader,
                mMemoryHashTape.getHashCode(),
                mMemoryHashTape.getPartitionHashCode());
    }

    @Override
    protected int create() {
        // The companion is marked active before the superclass allocates the new tape id.
        mSpillingSupportHashTable.setActive();
        return super.create();
    }

    @Override
    protected boolean resize() {
        return HashTableUtil.resizeHashTable(mPartitionsArea, mDataMemoryBlockChain, mMemoryHashTape);
    }

    /**
     * Called from this class's constructor while the subclass constructor has not yet run;
     * implementations can therefore rely only on state set up by the superclass.
     */
    protected abstract S createSpillingSupportHashTable(ConventionalMemoryHashTape theMemoryHashTape, OperationTracker theOperationTracker);
}
