package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;

import java.util.Arrays;

/**
 * Merges the sorted runs of a spilled hash table. The elements of all inputs that compare equal form
 * one segment: in uniques mode (a set) the segment is emitted as a single element; otherwise its
 * header is emitted with the total count of records of its elements, followed by the data of each.
 */
public abstract class BaseHashTableHeapSorter<I extends MultiInputIterator, O extends OutputCollector> extends BaseHeapSorter<I, O> {
    protected final MemoryContext mMemoryContext;
    protected final boolean mUniquesMode;

    /**
     * Per input: whether its current element was found equal to another input's one.
     */
    protected boolean[] mSegmentMarkers = new boolean[0];

    private int[] mSegment = new int[0];

    protected BaseHashTableHeapSorter(final MemoryContext theMemoryContext, final boolean theUniquesMode) {
        mMemoryContext = theMemoryContext;
        mUniquesMode = theUniquesMode;
    }

    /**
     * @return the number of records the current element of the input stands for
     */
    protected abstract long getInputRecordsCount(int theInputId);

    /**
     * Emit a segment as one element (uniques mode).
     */
    protected void emitSingle(final int theInputId, final long theRecordsCount) {
        emitSegment(theInputId, 1L);
        emitInput(theInputId);
    }

    /**
     * Emit the header of a segment whose first element is the input's current one.
     */
    protected void emitSegment(final int theInputId, final long theRecordsCount) {
        throw new IllegalStateException(getClass().getSimpleName() + " emits no segment headers");
    }

    /**
     * Emit the data of the input's current element.
     */
    protected void emitInput(final int theInputId) {
        throw new IllegalStateException(getClass().getSimpleName() + " emits no element data");
    }

    @Override
    protected void onStart(final int theInputsCount) {
        if (mSegmentMarkers.length != theInputsCount) {
            mSegmentMarkers = new boolean[theInputsCount];
            mSegment = new int[theInputsCount];
        }
        else {
            Arrays.fill(mSegmentMarkers, false);
        }
    }

    @Override
    protected boolean emitElement(final int theInputId) {
        mSegment[0] = theInputId;
        emitGroup(mSegment, 1);
        return true;
    }

    /**
     * Take the top input and every input whose current element equals its one off the heap, and emit
     * them as one segment.
     */
    @Override
    protected boolean emitNext() {
        final int aFirst = takeTop();
        int aCount = 0;
        mSegment[aCount++] = aFirst;
        while (hasTop() && compare(peekTop(), aFirst) == 0) {
            mSegment[aCount++] = takeTop();
        }
        emitGroup(mSegment, aCount);
        return true;
    }

    private void emitGroup(final int[] theInputIds, final int theCount) {
        long aRecordsCount = 0;
        for (int i = 0; i < theCount; i++) {
            aRecordsCount += getInputRecordsCount(theInputIds[i]);
            mSegmentMarkers[theInputIds[i]] = false;
        }

        if (mUniquesMode) {
            emitSingle(theInputIds[0], aRecordsCount);
        }
        else {
            emitSegment(theInputIds[0], aRecordsCount);
            for (int i = 0; i < theCount; i++) {
                emitInput(theInputIds[i]);
            }
        }
    }
}
