/*
 * Heap sorter for generic tape inputs, ordered by an arbitrary Comparator over TapeElementInput
 * views of each input's current element. Each comparison builds one view per side through its own
 * factory. resetTo rebinds the input and output through the base class and then resets both
 * factories. dispose releases the base state first and then both factories. The short constructor
 * leaves the comparator null, so initSorter must supply one before any comparison runs.
 */
package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.GenericSorterInitiator;

public final class DefaultHeapSorter extends BaseHeapSorter<GenericMultiInputIterator, ConventionalOutputCollector<TapeElementInput>> implements GenericSorterInitiator {

    /**
     * Must be non-null before the first comparison; compare0 calls it directly.
     */
    private Comparator mComparator;

    /**
     * One factory per side, so building the right view cannot reuse or overwrite the left view
     * while both are still being compared.
     */
    private final TapeElementInputFactory<TapeElementInput> mLeftTapeElementInputFactory;
    private final TapeElementInputFactory<TapeElementInput> mRightTapeElementInputFactory;

    public DefaultHeapSorter(final MemoryContext theMemoryContext, final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        // Ascending with a null comparator, to be filled in later through initSorter.
        this(theMemoryContext, theMemoryBlockChainFactory, SortOrder.ASC, null);
    }

    public DefaultHeapSorter(final MemoryContext theMemoryContext, final MemoryBlockChainFactory theMemoryBlockChainFactory, final SortOrder theSortOrder, final Comparator theComparator) {
        super(theSortOrder);
        mComparator = theComparator;

        mLeftTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext, theMemoryBlockChainFactory);
        mRightTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext, theMemoryBlockChainFactory);
    }

    @Override
    public void initSorter(final SortOrder theDirection, final Comparator theComparator) {
        mDirection = theDirection;
        mComparator = theComparator;
    }

    @Override
    protected int compare0(final int theLeftInputId, final int theRightInputId) {
        // Both views are built fresh from each input's current element on every comparison, so a
        // heap step always compares up-to-date elements.
        final TapeElementInput aLeftTapeElementInput = mInput.createInput(theLeftInputId, mLeftTapeElementInputFactory);
        final TapeElementInput aRightTapeElementInput = mInput.createInput(theRightInputId, mRightTapeElementInputFactory);

        // The comparator's sign is returned unchanged; any handling of the sort direction happens
        // outside this method.
        return mComparator.compare(aLeftTapeElementInput, aRightTapeElementInput);
    }

    @Override
    public void resetTo(final GenericMultiInputIterator theInput, final ConventionalOutputCollector<TapeElementInput> theOutputCollector) {
        // The base class rebinds input and output first; the factory resets then clear state left
        // from views of the previous input.
        super.resetTo(theInput, theOutputCollector);

        mLeftTapeElementInputFactory.reset();
        mRightTapeElementInputFactory.reset();
    }

    @Override
    public void dispose() {
        // Base disposal runs first, then both factories are released; the sorter is not meant to
        // be reused after this.
        super.dispose();

        mLeftTapeElementInputFactory.dispose();
        mRightTapeElementInputFactory.dispose();
    }

    @Override
    protected boolean emitElement(final int theInputId) {
        // The output gets the iterator's own input object, not one of the comparison views built
        // by the factories.
        mOutput.collect(mInput.getInput(theInputId));
        return true;
    }
}
