package com.selrobex.memory.structure.sort.sorters.heap;

import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.google.common.base.Preconditions;

/**
 * K-way merge of sorted inputs through a binary heap of input ids: the top of the heap is the input
 * whose current element goes first. Emitting takes inputs off the heap; they move to their next
 * element, and go back into the heap, only when the next element is emitted, so a collector may keep
 * reading an emitted element until then. Inputs whose elements compare equal go in input id order.
 */
public abstract class BaseHeapSorter<I extends MultiInputIterator, O extends OutputCollector> implements Sorter<I, O> {
    protected I mInput;
    protected O mOutput;
    protected SortOrder mDirection;

    private int[] mHeap = new int[0];
    private int mHeapSize;

    /**
     * Inputs whose element was emitted and that move to their next element before the next emission.
     */
    private int[] mPending = new int[0];
    private int mPendingCount;

    private int mChunkSize = Integer.MAX_VALUE;
    private boolean mStarted;

    protected BaseHeapSorter() {
        this(SortOrder.ASC);
    }

    protected BaseHeapSorter(final SortOrder theDirection) {
        mDirection = theDirection;
    }

    /**
     * Compare the current elements of two inputs in ascending order.
     */
    protected abstract int compare0(int theLeftInputId, int theRightInputId);

    /**
     * Pass the current element of the input to the collector.
     *
     * @return whether an element was passed
     */
    protected abstract boolean emitElement(int theInputId);

    /**
     * Compare the current elements of two inputs in the sort's direction.
     */
    protected int compare(final int theLeftInputId, final int theRightInputId) {
        final int aResult = compare0(theLeftInputId, theRightInputId);
        return mDirection == SortOrder.DESC ? -aResult : aResult;
    }

    /**
     * @param theCompareResult the result of comparing a first input with a second one
     * @return LEFT if the first goes before the second
     */
    protected IndexDirection handleDirection(final int theCompareResult) {
        return theCompareResult < 0 ? IndexDirection.LEFT : IndexDirection.RIGHT;
    }

    /**
     * @return LEFT when the next input's element goes before the heap input's one; equal elements
     * go in input id order
     */
    protected IndexDirection getIndexDirection(final int theNextInputId, final int theHeapInputId) {
        final int aResult = compare(theNextInputId, theHeapInputId);
        return handleDirection(aResult != 0 ? aResult : Integer.compare(theNextInputId, theHeapInputId));
    }

    @Override
    public void setChunkSize(final int theChunkSize) {
        Preconditions.checkArgument(theChunkSize > 0, "The chunk size must be positive");
        mChunkSize = theChunkSize;
    }

    @Override
    public void resetTo(final I theInput, final O theOutputCollector) {
        mInput = theInput;
        mOutput = theOutputCollector;
        mInput.reset();
        mHeapSize = 0;
        mPendingCount = 0;
        mStarted = false;
    }

    @Override
    public boolean assemble() {
        Preconditions.checkState(mInput != null && mOutput != null, "The sorter has no inputs, resetTo must be called first");
        if (!mStarted) {
            start();
        }

        int aEmitted = 0;
        while (aEmitted < mChunkSize) {
            advancePending();
            if (mHeapSize == 0) {
                return aEmitted == 0;
            }
            if (emitNext()) {
                aEmitted++;
            }
        }
        return false;
    }

    @Override
    public void dispose() {
        mInput = null;
        mOutput = null;
        mHeapSize = 0;
        mPendingCount = 0;
        mStarted = false;
    }

    /**
     * Emit the element at the top of the heap.
     *
     * @return whether an element was passed to the collector
     */
    protected boolean emitNext() {
        return emitElement(takeTop());
    }

    /**
     * @return whether there is an input left in the heap
     */
    protected final boolean hasTop() {
        return mHeapSize > 0;
    }

    /**
     * @return the input at the top of the heap, left in the heap
     */
    protected final int peekTop() {
        return mHeap[0];
    }

    /**
     * Take the input at the top off the heap; it moves to its next element, and goes back into the
     * heap if it has one, before the next emission.
     *
     * @return the input id
     */
    protected final int takeTop() {
        final int aTop = mHeap[0];
        mHeapSize--;
        if (mHeapSize > 0) {
            mHeap[0] = mHeap[mHeapSize];
            siftDown(0);
        }
        mPending[mPendingCount++] = aTop;
        return aTop;
    }

    protected int inputsCount() {
        return mHeap.length;
    }

    private void start() {
        final int aInputsCount = mInput.availableInputsCount();
        if (mHeap.length != aInputsCount) {
            mHeap = new int[aInputsCount];
            mPending = new int[aInputsCount];
        }
        onStart(aInputsCount);
        mHeapSize = 0;
        mPendingCount = 0;
        for (int aInputId = 0; aInputId < aInputsCount; aInputId++) {
            if (mInput.next(aInputId)) {
                insert(aInputId);
            }
        }
        mStarted = true;
    }

    /**
     * Called when a merge starts, with the number of inputs.
     */
    protected void onStart(final int theInputsCount) {
        // subclasses size their per-input state here
    }

    private void advancePending() {
        for (int i = 0; i < mPendingCount; i++) {
            final int aInputId = mPending[i];
            if (mInput.next(aInputId)) {
                insert(aInputId);
            }
        }
        mPendingCount = 0;
    }

    private void insert(final int theInputId) {
        int aPos = mHeapSize++;
        mHeap[aPos] = theInputId;
        while (aPos > 0) {
            final int aParent = (aPos - 1) >>> 1;
            if (getIndexDirection(mHeap[aPos], mHeap[aParent]) != IndexDirection.LEFT) {
                break;
            }
            swap(aPos, aParent);
            aPos = aParent;
        }
    }

    private void siftDown(final int thePos) {
        int aPos = thePos;
        while (true) {
            final int aLeft = 2 * aPos + 1;
            final int aRight = aLeft + 1;
            int aFirst = aPos;
            if (aLeft < mHeapSize && getIndexDirection(mHeap[aLeft], mHeap[aFirst]) == IndexDirection.LEFT) {
                aFirst = aLeft;
            }
            if (aRight < mHeapSize && getIndexDirection(mHeap[aRight], mHeap[aFirst]) == IndexDirection.LEFT) {
                aFirst = aRight;
            }
            if (aFirst == aPos) {
                return;
            }
            swap(aPos, aFirst);
            aPos = aFirst;
        }
    }

    private void swap(final int theFirst, final int theSecond) {
        final int aId = mHeap[theFirst];
        mHeap[theFirst] = mHeap[theSecond];
        mHeap[theSecond] = aId;
    }
}
