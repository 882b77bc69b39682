package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataAreaAccessor;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

/**
 * A stable, adaptive, iterative mergesort that requires far fewer than
 * n lg(n) comparisons when running on partially sorted arrays, while
 * offering performance comparable to a traditional mergesort when run
 * on random arrays.  Like all proper mergesorts, this sort is stable and
 * runs O(n log n) time (worst case).  In the worst case, this sort requires
 * temporary storage space for n/2 object references; in the best case,
 * it requires only
 * a small constant amount of space.
 * </p>
 * This implementation was adapted from the list sort for Python
 *
 */

abstract class BaseTimSorter<S> extends SlotBaseQuickSorter<S> {

    /**
     * Specify use of quickSort for small arrays
     */
    private static final boolean USE_QUICK_SORT = true;

    /**
     * This is the minimum sized sequence that will be merged.  Shorter
     * sequences will be lengthened by calling binarySort.  If the entire
     * array is less than this length, no merges will be performed.
     * <br/>
     * This constant should be a power of two.
     * <br/>
     * Must be ≥ 3.
     */
    private static final long MIN_MERGE = 32;

    /**
     * When we get into galloping mode, we stay there until both runs win less
     * often than minGallop consecutive times.  This is the initial value of
     * minGallop; the current value is tracked in {@code mMinGallop}.  <br/>
     * Smaller values make the algorithm more adaptive.
     */
    private static final long MIN_GALLOP = 7;

    /**
     * Max initial size of tmp heap
     */
    private static final int INITIAL_TMP_STORAGE_LENGTH = 256;


    //--- per-sort-instance data ---

    /**
     * Current storage index in the stack
     */
    private int mStackSize;

    /**
     * MinGALLOP as a private, changeable variable
     */
    private long mMinGallop;

    //------------------------------


    /**
     * Required tmp storage
     */
    protected final MemoryBlocksDataArea mTmp;

    /**
     * Reference to block data area
     */
    protected final DataAreaAccessor mBlockDataArea;

    /**
     * Stack to store runs to be merged
     */
    private final MemoryBlocksDataArea mStack;

    /**
     * Memory block dimensions
     */
    protected final MemoryContext mMemoryContext;

    /**
     * @param theSlotSize            size of list slot - it is a constant size for all the sorted list elements
     * @param theMemoryContext       dimensions of the underlying memory blocks
     * @param theMemoryBlockFactory  obtains new memory blocks {@code theMemoryContext.getBlockSize()} size each
     * @param theSortOrder           sort direction
     */
    protected BaseTimSorter(final int theSlotSize,
                            final MemoryContext theMemoryContext,
                            final MemoryBlockChainFactory theMemoryBlockFactory,
                            final SortOrder theSortOrder) {
        super(theSlotSize, theSortOrder);
        mMemoryContext = theMemoryContext;
        mTmp = new MemoryBlocksDataArea(theMemoryBlockFactory);
        mStack = new MemoryBlocksDataArea(theMemoryBlockFactory);
        mBlockDataArea = new MemoryBlocksDataArea(theMemoryBlockFactory);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void sort0(final long lo, final long hi) {
        if (USE_QUICK_SORT) {
            quickSort(lo, hi);
        } else {
            timSort(lo, hi);
        }
    }

    /**
     * Executes QuickSort on the given range.
     *
     * @param theLo the index of the first element, inclusive, to be sorted
     * @param theHi the index of the last element, exclusive, to be sorted
     */
    private void quickSort(final long theLo, final long theHi) {
        // The quick sort in the superclass takes an inclusive upper bound, while this range is
        // exclusive.
        super.sort0(theLo, theHi - 1);
    }

    /**
     * Executes TimSort on the given range.
     *
     * @param theLo the index of the first element, inclusive, to be sorted
     * @param theHi the index of the last element, exclusive, to be sorted
     */
    private void timSort(final long theLo, final long theHi) {
        try {
            try {
                // init runs inside the try, so an allocation failure while building the stack or
                // tmp area also falls back to quick sort.
                init(theHi - theLo);
                timSort0(theLo, theHi);
            } finally {
                // Disposes tmp and stack on every exit, including the out-of-memory path, before
                // the fallback sort starts.
                onSortingDone();
            }
        } catch (OutOfMemoryException theE) {
            // could not allocate block for sorting - fall back to quick sort
            super.sort0(theLo, theHi - 1);
        }
    }

    private void init(final long len) {
        // The instance is reused across sorts, so stack depth and the gallop threshold are reset
        // each time.
        mStackSize = 0;
        mMinGallop = MIN_GALLOP;
        mTmp.createArea();
        mStack.createArea();

        /*
         * Allocate runs-to-be-merged stack (which cannot be expanded).
         * Smaller arrays use smaller (but sufficiently large) stack lengths.
         * The "magic numbers" in the computation below must be changed if
         * MIN_MERGE is decreased.  See the MIN_MERGE declaration above for
         * more information.
         */
        final int stackLen = (len < 120 ? 5 :
                              len < 1542 ? 10 :
                              len < 119151 ? 24 : 49);
        // pushRun writes slots without checking capacity, so this fixed size must cover the
        // deepest stack the merge invariants allow for a range of this length. For example, 1000
        // elements get 10 slots and 200000 get 49.
        ensureStack(stackLen);

        /*
         * Allocate temp storage (which may be increased later if necessary).
         */
        final long aTlen = (len < 2 * INITIAL_TMP_STORAGE_LENGTH ?
                            len >>> 1 : INITIAL_TMP_STORAGE_LENGTH);
        // Starts tmp at half the length, capped at 256 slots. For example, 300 elements give 150.
        // mergeLo and mergeHi grow it further when a run needs more.
        ensureTmp(aTlen);
    }

    private void onSortingDone() {
        AutoCloser.close(new AutoCloseable[]{mTmp::dispose, mStack::dispose});
    }

    /**
     * Sorts the specified range of the array using this sorter.
     *
     * @param theLo the index of the first element, inclusive, to be sorted
     * @param theHi the index of the last element, exclusive, to be sorted
     */
    private void timSort0(final long theLo, final long theHi) {
        long lo = theLo;
        long nRemaining = theHi - theLo;

        if (nRemaining < 2) {
            return;  // Arrays of size 0 and 1 are always sorted
        }

        // If array is small, do a "mini-TimSort" with no merges
        if (nRemaining < MIN_MERGE) {
            // Below MIN_MERGE no merging is done. The leading natural run is found, then binary
            // insertion continues after it.
            final long aInitRunLen = countRunAndMakeAscending(lo, theHi);
            binarySort(lo, theHi, lo + aInitRunLen);
            return;
        }

        /**
         * March over the array once, left to right, finding natural runs,
         * extending short natural runs to minRun elements, and merging runs
         * to maintain stack invariant.
         */
        final long minRun = minRunLength(nRemaining);
        do {
            // Identify next run
            long runLen = countRunAndMakeAscending(lo, theHi);

            // If run is short, extend to min(minRun, nRemaining)
            if (runLen < minRun) {
                // Caps the forced run so it never extends past theHi. With 10 elements left and
                // minRun 25, only 10 are sorted.
                final long force = nRemaining <= minRun ? nRemaining : minRun;
                binarySort(lo, lo + force, lo + runLen);
                runLen = force;
            }

            // Push run onto pending-run stack, and maybe merge
            pushRun(lo, runLen);
            mergeCollapse();

            // Advance to find next run
            lo += runLen;
            nRemaining -= runLen;
        } while (nRemaining != 0);

        // Merge all remaining runs to complete sort
        assert lo == theHi;
        mergeForceCollapse();
        // After the final collapse exactly one run, covering the whole range, should remain.
        assert mStackSize == 1;
    }

    /**
     * Sorts the specified portion of the specified array using a binary
     * insertion sort.  This is the best method for sorting small numbers
     * of elements.  It requires O(n log n) compares, but O(n^2) data
     * movement (worst case).
     * <br/>
     * If the initial part of the specified range is already sorted,
     * this method can take advantage of it: the method assumes that the
     * elements from index {@code lo}, inclusive, to {@code start},
     * exclusive are already sorted.
     *
     * @param theLo    the index of the first element in the range to be sorted
     * @param theHi    the index after the last element in the range to be sorted
     * @param theStart the index of the first element in the range that is not already known to be sorted (@code lo <= start <= hi})
     */
    private void binarySort(final long theLo, final long theHi, long theStart) {
        // A one-element prefix is already sorted, so insertion starts at the second element.
        if (theStart == theLo) {
            theStart++;
        }
        for (; theStart < theHi; theStart++) {

            // The pivot is read before shifting, because the shift overwrites slot theStart.
            readCurrent(theStart);

            /*
             * Set left (and right) to the index where a[start] (pivot) belongs
             */
            long left = theLo;
            long right = theStart;
            /*
             * Invariants:
             *   pivot >= all in [lo, left).
             *   pivot <  all in [right, start).
             */
            while (left < right) {
                // The unsigned shift gives the true midpoint even if left + right would exceed
                // Long.MAX_VALUE.
                final long mid = (left + right) >>> 1;
                if (processDirection(compare(mid)) >= 0) {
                    right = mid;
                } else {
                    left = mid + 1;
                }
            }

            /*
             * The invariants still hold: pivot >= all in [lo, left) and
             * pivot < all in [left, start), so pivot belongs at left.  Note
             * that if there are elements equal to pivot, left points to the
             * first slot after them -- that's why this sort is stable.
             * Slide elements over to make room for pivot.
             */
            // numberOfElements could be zero (and that's okay, because the
            // copy below becomes a no-op)
            final long numberOfElements = theStart - left;
            // The higher slot is moved first so that left + 1 is read before it is overwritten.
            if (numberOfElements == 2) {
                // optimization for 2 elements
                set(left + 1, left + 2);
                set(left, left + 1);
            } else if (numberOfElements == 1) {
                // optimization for 1 element
                set(left, left + 1);
            } else {
                // general case
                copy(left, left + 1, numberOfElements);
            }
            // Placed after the shift so the vacated slot at left receives the pivot read above.
            setCurrent(left);
        }
    }

    /**
     * Reads of the value of stack field. If this value becomes too large, we need to reallocate stack memory blocks which
     * will change the value of this variable (expand it).
     *
     * @return     reads of the value of stack field
     */
    private long getStackSize() {
        // The number of blocks times the block size gives a byte count, and dividing by 2^4 gives
        // 16-byte slots. For example, 2 blocks of 4096 bytes give 512 slots.
        final long aTotalSize = Utilities.multiplyLongPowerOfTwoAsLong(mStack.get().size(), mMemoryContext.getBlockSizeBitPosition());
        return Utilities.divideLongPowerOfTwoAsLong(aTotalSize, 4); // to have indexes: each slot holds two longs (16 bytes)
    }

    /**
     * Ensures that stack has number of slots equal to {@code theSize}.
     *
     * @param   theSize  denotes minimum number of slots stack is expected to have
     * @throws  OutOfMemoryException   if while trying to expand stack it's another memory block allocation fails
     */
    protected void ensureStack(final long theSize) {
        // Grows one block at a time. A refused block raises OutOfMemoryException, which timSort
        // catches and answers by falling back to quick sort.
        while (getStackSize() < theSize) {
            if (!mStack.get().obtainNext()) {
                throw new OutOfMemoryException("out of memory");
            }
        }
    }

    /**
     * Ensures that tmp area has memory enough to have number of slots equal to {@code theSize}.
     *
     * @param   theSize  denotes minimum number of slots tmp area is expected to have
     * @throws  OutOfMemoryException   if while trying to expand tmp area it's another memory block allocation fails
     */
    private void ensureTmp(final long theSize) {
        // Sizes are in slots. getTmpSize is supplied by the subclass for its tmp layout.
        while (getTmpSize() < theSize) {
            if (!mTmp.get().obtainNext()) {
                throw new OutOfMemoryException("out of memory");
            }
        }
    }

    /**
     * Returns the length of the run beginning at the specified position in
     * the specified array and reverses the run if it is descending (ensuring
     * that the run will always be ascending when the method returns).
     * <br/>
     * A run is the longest ascending sequence with:
     * <br/>
     * a[lo] <= a[lo + 1] <= a[lo + 2] <= ...
     * <br/>
     * or the longest descending sequence with:
     * <br/>
     * a[lo] > a[lo + 1] > a[lo + 2] > ...
     * <br/>
     * For its intended use in a stable mergesort, the strictness of the
     * definition of "descending" is needed so that the call can safely
     * reverse a descending sequence without violating stability.
     *
     * @param theLo the index of the first element in the run to be counted
     * @param theHi the index after the last element that may be contained in the run.
     * It is required that {@code lo < hi}.
     * @return    the length of the run beginning at the specified position in
     * the specified array
     */
    private long countRunAndMakeAscending(final long theLo, final long theHi) {
        // Requires theLo < theHi. A single remaining element is a run of length 1.
        long runHi = theLo + 1;
        if (runHi == theHi) {
            return 1;

        }
        // Find end of run, and reverse range if descending
        final long second = runHi;
        runHi++;
        // Comparisons go through processDirection, so ascending and descending here are relative
        // to the requested sort order.
        if (compare(second, theLo) < 0) { // Descending
            // The strict test keeps equal neighbours out of a descending run, so reversing it can
            // never swap equal elements.
            while (runHi < theHi && compare(runHi, runHi - 1) < 0) {
                runHi++;
            }
            // Descending runs are reversed in place, so the caller always receives an ascending
            // prefix.
            reverseRange(theLo, runHi);
        } else {                       // Ascending
            while (runHi < theHi && compare(runHi, runHi - 1) >= 0) {
                runHi++;
            }
        }

        return runHi - theLo;
    }

    /**
     * Reverse the specified range of the specified array.
     *
     * @param lo the index of the first element in the range to be reversed
     * @param hi the index after the last element in the range to be reversed
     */
    private void reverseRange(long lo, long hi) {
        // Converts the exclusive end into the last index to swap.
        hi--;
        while (lo < hi) {
            long lowIdx = lo++;
            long highIdx = hi--;
            swap(lowIdx, highIdx);
        }
    }

    /**
     * Returns the minimum acceptable run length for an array of the specified
     * length. Natural runs shorter than this will be extended with
     * binarySort.
     * <br/>
     * Roughly speaking, the computation is:
     * <br/>
     * If n < MIN_MERGE, return n (it's too small to bother with fancy stuff).
     * Else if n is an exact power of 2, return MIN_MERGE/2.
     * Else return an int k, MIN_MERGE/2 <= k <= MIN_MERGE, such that n/k
     * is close to, but strictly less than, an exact power of 2.
     *
     * @param n the length of the array to be sorted
     * @return the length of the minimum run to be merged
     */
    private long minRunLength(long n) {
        assert n >= 0;
        long r = 0;      // Becomes 1 if any 1 bits are shifted off
        // Halves n until it drops below MIN_MERGE and adds 1 if any shifted-off bit was set. For
        // example, 100 gives 25, 33 gives 17, and 64 gives 16.
        while (n >= MIN_MERGE) {
            r |= (n & 1);
            n >>= 1;
        }
        return n + r;
    }

    /**
     * Pushes the specified run onto the pending-run stack.
     *
     * @param theRunBase index of the first element in the run
     * @param theRunLen  the number of elements in the run
     */
    private void pushRun(final long theRunBase, final long theRunLen) {
        // Each stack slot holds the run base at offset 0 and its length at offset 8. For example,
        // slot 3 starts at byte 48.
        final long baseAddress = getStackAddress(mStackSize);
        mStack.writeLong(baseAddress, theRunBase);
        mStack.writeLong(baseAddress + 8, theRunLen);
        mStackSize++;
    }


    /**
     * Calculates memory address of slot with index {@code theIndex} of the stack.
     *
     * @param theIndex  index of the slot to calculate address for
     * @return          address of slot with index {@code theIndex} of the stack
     */
    private long getStackAddress(final long theIndex) {
        // each slot holds two longs (16 bytes)
        return Utilities.multiplyLongPowerOfTwoAsLong(theIndex, 4);
    }

    /**
     * Examines the stack of runs waiting to be merged and merges adjacent runs
     * until the stack invariants are reestablished:
     * <br/>
     * 1. runLen[i - 3] > runLen[i - 2] + runLen[i - 1]
     * and
     * 2. runLen[i - 2] > runLen[i - 1]
     * <br/>
     * <p/>
     * This method is called each time a new run is pushed onto the stack,
     * so the invariants are guaranteed to hold for i < stackSize upon
     * entry to the method.
     */
    private void mergeCollapse() {
        while (mStackSize > 1) {
            int n = mStackSize - 2;
            // Merging with the smaller neighbour keeps runs balanced. For example, lengths 30, 20,
            // 15 merge 20 with 15 (30 is not less than 15) to give 30, 35, and then 30 with 35.
            if (n > 0 && getRunLen(n - 1) <= getRunLen(n) + getRunLen(n + 1)) {
                if (getRunLen(n - 1) < getRunLen(n + 1)) {
                    n--;
                }
                mergeAt(n);
            } else if (getRunLen(n) <= getRunLen(n + 1)) {
                mergeAt(n);
            } else {
                break; // Invariant is established
            }
        }
    }

    /**
     * Returns index of minimal (left) element in the run.
     *
     * @param theIndex  run index
     * @return          index of minimal (left) element of index-th run
     */
    private long getRunBase(long theIndex) {
        return mStack.readLong(getStackAddress(theIndex));
    }

    /**
     * Returns number of elements at the run denoted by given index.
     *
     * @param theIndex  run index
     * @return          number of elements at the run denoted by {@code theIndex}
     */
    private long getRunLen(long theIndex) {
        return mStack.readLong(getStackAddress(theIndex) + 8);
    }

    /**
     * Sets given value as number of elements at the run denoted by given index.
     *
     * @param theIndex   run index
     * @param theValue   index value to store
     */
    private void setRunLen(long theIndex, long theValue) {
        mStack.writeLong(getStackAddress(theIndex) + 8, theValue);
    }

    /**
     * Copies base index of run from {@code theSrcIndex} to {@code theDstIndex}
     *
     * @param theSrcIndex  index of run to be copied
     * @param theDstIndex  new index of run
     */
    private void copyRunBase(final long theSrcIndex, final long theDstIndex) {
        mStack.writeLong(getStackAddress(theDstIndex), mStack.readLong(getStackAddress(theSrcIndex)));
    }

    /**
     * Copies length of run from {@code theSrcIndex} to {@code theDstIndex}
     *
     * @param theSrcIndex  index of run to be copied
     * @param theDstIndex  new index of run
     */
    private void copyRunLen(final long theSrcIndex, final long theDstIndex) {
        mStack.writeLong(getStackAddress(theDstIndex) + 8,
                mStack.readLong(getStackAddress(theSrcIndex) + 8));
    }

    /**
     * Merges all runs on the stack until only one remains.  This method is
     * called once, to complete the sort.
     */
    private void mergeForceCollapse() {
        while (mStackSize > 1) {
            int n = mStackSize - 2;
            // When forcing the final collapse, the middle run is merged with whichever neighbour
            // is shorter.
            if (n > 0 && getRunLen(n - 1) < getRunLen(n + 1)) {
                n--;
            }
            mergeAt(n);
        }
    }

    /**
     * Merges the two runs at stack indices i and i+1.  Run i must be
     * the penultimate or antepenultimate run on the stack.  In other words,
     * i must be equal to stackSize-2 or stackSize-3.
     *
     * @param theIndex stack index of the first of the two runs to merge
     */
    private void mergeAt(final long theIndex) {
        long base1 = getRunBase(theIndex);
        long len1 = getRunLen(theIndex);
        long base2 = getRunBase(theIndex + 1);
        long len2 = getRunLen(theIndex + 1);
        // Record the length of the combined runs; if i is the 3rd-last
        // run now, also slide over the last run (which isn't involved
        // in this merge).  The current run (i+1) goes away in any case.
        setRunLen(theIndex, len1 + len2);
        // When the merged pair is third and second from the top, the top run slides down into slot
        // theIndex + 1. The stack is updated before merging, so run bases stay contiguous.
        if (theIndex == mStackSize - 3) {
            copyRunBase(theIndex + 2, theIndex + 1);
            copyRunLen(theIndex + 2, theIndex + 1);
        }
        mStackSize--;

        /*
         * Find where the first element of run2 goes in run1. Prior elements
         * in run1 can be ignored (because they're already in place).
         */
        final long k = gallopRight(base2, base1, len1, 0, false, false);
        base1 += k;
        len1 -= k;
        // Every element of run 1 is at most run 2's first element, so the two runs are already in
        // order.
        if (len1 == 0) {
            return;
        }

        /*
         * Find where the last element of run1 goes in run2. Subsequent elements
         * in run2 can be ignored (because they're already in place).
         */
        len2 = gallopLeft(base1 + len1 - 1, base2, len2, len2 - 1, false, false);
        // Every element of run 2 is below run 1's last element's final position, so nothing past
        // that point moves.
        if (len2 == 0) {
            return;
        }

        // Merge remaining runs, using tmp for the smaller of the two runs
        if (len1 <= len2) {
            // Whichever run is smaller is the one copied to tmp, keeping tmp as small as possible.
            // ensureTmp runs inside mergeLo or mergeHi before any element moves, so an
            // OutOfMemoryException leaves the range as a permutation of its input and the fallback
            // still sorts it correctly.
            mergeLo(base1, len1, base2, len2);
        } else {
            mergeHi(base1, len1, base2, len2);
        }
    }

    /**
     * Locates the position at which to insert the specified key into the
     * specified sorted range; if the range contains an element equal to key,
     * returns the index of the leftmost equal element.
     *
     * @param theKeyIndex index of sorted element to be searched
     * @param theBase     the first element of the range in which to search
     * @param theLen      the length of the range; must be > 0
     * @param theHint     the index at which to begin the search, 0 <= hint < len.
     *                    The closer hint is to the result, the faster this method will run.
     * @param theIsKeyTmp   defines if left operand of comparison is a tmp index
     * @param theIsTmp      defines if right operand of comparison is a tmp index
     * @return the int k,  0 <= k <= n such that a[b + k - 1] < key <= a[b + k],
     *         pretending that a[b - 1] is minus infinity and a[b + n] is infinity.
     *         In other words, key belongs at index b + k; or in other words,
     *         the first k elements of a should precede the key, and the last n - k
     *         should follow it.
     */
    private long gallopLeft(final long theKeyIndex,
                            final long theBase,
                            final long theLen,
                            final long theHint,
                            final boolean theIsKeyTmp,
                            final boolean theIsTmp) {
        long lastOfs = 0;

        long ofs = 1;
        
        // The key is greater than the hint element, so the search gallops toward higher indices.
        if (compare(theKeyIndex, theBase + theHint, theIsKeyTmp, theIsTmp) > 0) {

            // Gallop right until a[base+hint+lastOfs] < key <= a[base+hint+ofs]
            final long maxOfs = theLen - theHint;
            while (ofs < maxOfs && compare(theKeyIndex, theBase + theHint + ofs, theIsKeyTmp, theIsTmp) > 0) {
                lastOfs = ofs;
                ofs = (ofs << 1) + 1;

                // If doubling plus one wraps negative, the offset is clamped to the search limit.
                // Offsets otherwise grow 1, 3, 7, 15, ...
                if (ofs <= 0) {   // overflow
                    ofs = maxOfs;
                }
            }
            // Keeps the probe inside the range, since theLen - theHint is the last legal offset.
            if (ofs > maxOfs) {
                ofs = maxOfs;
            }

            // Make offsets relative to base
            lastOfs += theHint;
            ofs += theHint;
        } else { // key <= a[base + hint]

            // Gallop left until a[base+hint-ofs] < key <= a[base+hint-lastOfs]
            final long maxOfs = theHint + 1;
            // Using <= pushes past equal elements, so gallopLeft ends at the leftmost equal slot.
            while (ofs < maxOfs && compare(theKeyIndex, theBase + theHint - ofs, theIsKeyTmp, theIsTmp) <= 0) {
                lastOfs = ofs;
                ofs = (ofs << 1) + 1;

                if (ofs <= 0) {   // overflow
                    ofs = maxOfs;
                }
            }
            if (ofs > maxOfs) {
                ofs = maxOfs;
            }

            // Make offsets relative to base
            final long tmp = lastOfs;
            // Left offsets are mirrored into base-relative ones, so lastOfs ends below ofs.
            lastOfs = theHint - ofs;
            ofs = theHint - tmp;
        }

        /*
         * Now a[base+lastOfs] < key <= a[base+ofs], so key belongs somewhere
         * to the right of lastOfs but no farther right than ofs.  Do a binary
         * search, with invariant a[base + lastOfs - 1] < key <= a[base + ofs].
         */
        lastOfs++;
        // Binary search within the bracket found by galloping, which is at most one doubling step
        // wide.
        while (lastOfs < ofs) {
            final long m = lastOfs + ((ofs - lastOfs) >>> 1);

            if (compare(theKeyIndex, theBase + m, theIsKeyTmp, theIsTmp) > 0) {
                lastOfs = m + 1;  // a[base + m] < key
            } else {
                ofs = m;          // key <= a[base + m]
            }
        }
        // so a[base + ofs - 1] < key <= a[base + ofs]
        return ofs;
    }

    /**
     * Like gallopLeft, except that if the range contains an element equal to
     * key, gallopRight returns the index after the rightmost equal element.
     *
     * @param theKeyIndex index of sorted element to search. Not necessarily an index inside the sorted collection.
     * @param theBase     base index of the sorted collection
     * @param theLen      length of the sorted collection
     * @param theHint     index to start with
     * @param theIsKeyTmp flag which indicates if given key index is a tmp area
     * @param theIsTmp    flag which indicates if values returned from current sorter are effectively from the
     *                    {@link #getTmpSize() tmp area}
     * @return            insertion index of the element with key = {@code theKeyIndex}
     */
    private long gallopRight(long theKeyIndex,
                             long theBase,
                             long theLen,
                             long theHint,
                             boolean theIsKeyTmp,
                             boolean theIsTmp) {
        long ofs = 1;
        long lastOfs = 0;
        if (compare(theKeyIndex, theBase + theHint, theIsKeyTmp, theIsTmp) < 0) {
            // Gallop left until a[b+hint - ofs] <= key < a[b+hint - lastOfs]
            final long maxOfs = theHint + 1;
            // Using the strict < stops at equal elements, keeping the result to the right of them.
            while (ofs < maxOfs && compare(theKeyIndex, theBase + theHint - ofs, theIsKeyTmp, theIsTmp) < 0) {
                lastOfs = ofs;

                ofs = (ofs << 1) + 1;

                if (ofs <= 0) {  // overflow
                    ofs = maxOfs;
                }
            }
            if (ofs > maxOfs) {
                ofs = maxOfs;
            }

            // Make offsets relative to b
            long tmp = lastOfs;
            lastOfs = theHint - ofs;
            ofs = theHint - tmp;
        } else {
            // a[b + hint] <= key
            // Gallop right until a[b + hint + lastOfs] <= key < a[b + hint + ofs]
            final long maxOfs = theLen - theHint;
            // Using >= skips past equal elements, so gallopRight returns the slot after the
            // rightmost equal one.
            while (ofs < maxOfs && compare(theKeyIndex, theBase + theHint + ofs, theIsKeyTmp, theIsTmp) >= 0) {
                lastOfs = ofs;

                ofs = (ofs << 1) + 1;

                if (ofs <= 0) {  // overflow
                    ofs = maxOfs;
                }
            }
            if (ofs > maxOfs) {
                ofs = maxOfs;
            }

            // Make offsets relative to b
            lastOfs += theHint;
            ofs += theHint;
        }

        /*
         * Now a[base + lastOfs] <= key < a[base + ofs], so key belongs
         * somewhere to the right of lastOfs but no farther right than ofs.
         * Do a binary search, with invariant a[base + lastOfs - 1] <= key < a[base + ofs].
         */
        lastOfs++;
        while (lastOfs < ofs) {
            final long m = lastOfs + ((ofs - lastOfs) >>> 1);

            if (compare(theKeyIndex, theBase + m, theIsKeyTmp, theIsTmp) < 0) {
                ofs = m;          // key < a[b + m]
            } else {
                lastOfs = m + 1;  // a[b + m] <= key
            }
        }
        // so a[b + ofs - 1] <= key < a[b + ofs]
        return ofs;
    }

    /**
     * Merges two adjacent runs in place, in a stable fashion.  The first
     * element of the first run must be greater than the first element of the
     * second run (a[base1] > a[base2]), and the last element of the first run
     * (a[base1 + len1-1]) must be greater than all elements of the second run.
     * <br/>
     * For performance, this method should be called only when len1 <= len2;
     * its twin, mergeHi should be called if len1 >= len2.  (Either method
     * may be called if len1 == len2.)
     *
     * @param theBase1 index of first element in first run to be merged
     * @param theLen1  length of first run to be merged (must be > 0)
     * @param theBase2 index of first element in second run to be merged
     *                 (must be aBase + aLen1)
     * @param theLen2  length of second run to be merged (must be > 0)
     */
    private void mergeLo(final long theBase1, long theLen1, final long theBase2, long theLen2) {
        // Copy first run into tmp array
        ensureTmp(theLen1);

        // Run 1 is copied to tmp starting at slot 0, so tmp indices begin at 0.
        long cursor1 = 0;        // Indexes into tmp array
        long cursor2 = theBase2; // Indexes int a
        long dest = theBase1;    // Indexes int a

        copyToTmp(theBase1, cursor1, theLen1);

        // Move first element of second run and deal with degenerate cases
        set(cursor2++, dest++);
        // The first element of run 2 was moved because mergeAt guarantees it precedes every
        // remaining element of run 1.
        if (--theLen2 == 0) {
            copyFromTmp(cursor1, dest, theLen1);
            return;
        }
        // The single remaining run-1 element is its last, which follows all of run 2.
        if (theLen1 == 1) {
            copy(cursor2, dest, theLen2);
            setFromTmp(cursor1, dest + theLen2); // Last elt of run 1 to end of merge
            return;
        }

        long minGallop = mMinGallop;
        outer:
        while (true) {
            long count1 = 0; // Number of times in a row that first run won
            long count2 = 0; // Number of times in a row that second run won

            /*
             * Do the straightforward thing until (if ever) one run
             * appears to win consistently.
             */
            do {
                // Run 2 wins only when strictly smaller. On ties the tmp element from run 1 goes
                // first, which is what keeps the merge stable.
                if (compareTmpRight(cursor2, cursor1) < 0) {
                    set(cursor2++, dest++);

                    count2++;
                    count1 = 0;
                    if (--theLen2 == 0) {
                        break outer;
                    }
                } else {
                    setFromTmp(cursor1++, dest++);

                    count1++;
                    count2 = 0;
                    // The loop stops at one element, not zero, because run 1's last element is
                    // greater than everything in run 2 and is written last.
                    if (--theLen1 == 1) {
                        break outer;
                    }
                }
            } while ((count1 | count2) < minGallop);

            /*
             * One run is winning so consistently that galloping may
             * be a huge win. So try that, and continue galloping until
             * (if ever) neither run appears to be winning consistently anymore.
             */
            do {
                // Counts the tmp elements that are not greater than run 2's current element. All
                // of them can be copied in one block.
                count1 = gallopRight(cursor2, cursor1, theLen1, 0, false, true);
                if (count1 != 0) {
                    copyFromTmp(cursor1, dest, count1);
                    dest += count1;
                    cursor1 += count1;
                    theLen1 -= count1;
                    if (theLen1 <= 1) { // theLen1 == 1 || theLen1 == 0
                        break outer;
                    }
                }
                set(cursor2++, dest++); // as above
                if (--theLen2 == 0) {
                    break outer;
                }

                // Counts run 2 elements strictly less than the current tmp element. The key is in
                // tmp and the searched range is in the main area.
                count2 = gallopLeft(cursor1, cursor2, theLen2, 0, true, false);
                if (count2 != 0) {
                    copy(cursor2, dest, count2);
                    dest += count2;
                    cursor2 += count2;
                    theLen2 -= count2;
                    if (theLen2 == 0) {
                        break outer;
                    }
                }

                setFromTmp(cursor1++, dest++); // As above
                if (--theLen1 == 1) {
                    break outer;
                }
                // Each round that stays in gallop mode lowers the threshold, making the next entry
                // into galloping easier.
                minGallop--;
            } while (count1 >= MIN_GALLOP | count2 >= MIN_GALLOP);
            // Keeps minGallop from going negative before the exit penalty is added.
            if (minGallop < 0) {
                minGallop = 0;
            }

            // Leaving gallop mode raises the threshold by 2, so galloping must prove itself again.
            minGallop += 2; // Penalize for leaving gallop mode
        }  // End of "outer" loop

        // Stored back for the next merge, with a floor of 1.
        mMinGallop = minGallop < 1 ? 1 : minGallop;  // Write back to field

        if (theLen1 == 1) {
            copy(cursor2, dest, theLen2);

            setFromTmp(cursor1, dest + theLen2); // Last elt of run 1 to end of merge
        } else if (theLen1 == 0) {
            // Run 1's last element is known to exceed all of run 2, so it must be the last one
            // placed. Reaching zero here is only possible when the comparison is inconsistent.
            throw new IllegalArgumentException(
                    "Comparison method violates its general contract!");
        } else {
            copyFromTmp(cursor1, dest, theLen1);
        }
    }

    /**
     * Like mergeLo, except that this method should be called only if
     * len1 >= len2; mergeLo should be called if len1 <= len2.  (Either method
     * may be called if len1 == len2.)
     *
     * @param theBase1 index of first element in first run to be merged
     * @param theLen1  length of first run to be merged (must be > 0)
     * @param theBase2 index of first element in second run to be merged
     *                 (must be aBase + aLen1)
     * @param theLen2  length of second run to be merged (must be > 0)
     */
    private void mergeHi(final long theBase1, long theLen1, final long theBase2, long theLen2) {
        // Copy second run into tmp array
        ensureTmp(theLen2);
        // Run 2 is placed at tmp slot 0, and cursor2 walks down from its end.
        copyToTmp(theBase2, 0, theLen2);

        long cursor1 = theBase1 + theLen1 - 1;  // Indexes into a
        long cursor2 = theLen2 - 1;             // Indexes into tmp array
        long dest = theBase2 + theLen2 - 1;     // Indexes into a

        // Move last element of first run and deal with degenerate cases
        set(cursor1--, dest--);
        // The last element of run 1 was moved first because mergeAt guarantees it exceeds every
        // element of run 2.
        if (--theLen1 == 0) {
            // Here dest is the last open slot, so theLen2 - 1 below it is where the remaining tmp
            // block starts.
            copyFromTmp(0, dest - (theLen2 - 1), theLen2);
            return;
        }
        // Run 1 is shifted up one block, then run 2's only remaining element, its first, goes in
        // front of it.
        if (theLen2 == 1) {
            dest -= theLen1;
            cursor1 -= theLen1;
            copy(cursor1 + 1, dest + 1, theLen1);
            setFromTmp(cursor2, dest); // Move first elt of run2 to front of merge
            return;
        }

        long minGallop = mMinGallop;
        outer:
        while (true) {
            long count1 = 0; // Number of times in a row that first run won
            long count2 = 0; // Number of times in a row that second run won

            /*
             * Do the straightforward thing until (if ever) one run appears to win consistently.
             */
            do {
                // Run 1 is taken only when the tmp element is strictly smaller. On ties run 2's
                // element fills the high end first, which keeps equal elements in their input
                // order.
                if (compareTmpLeft(cursor2, cursor1) < 0) {
                    set(cursor1--, dest--);
                    count1++;
                    count2 = 0;
                    if (--theLen1 == 0) {
                        break outer;
                    }
                } else {
                    setFromTmp(cursor2--, dest--);
                    count2++;
                    count1 = 0;
                    // The loop stops at one element because run 2's first element precedes all of
                    // run 1 and is written at the very front.
                    if (--theLen2 == 1) {
                        break outer;
                    }
                }
            } while ((count1 | count2) < minGallop);

            /*
             * One run is winning so consistently that galloping may
             * be a huge win. So try that, and continue galloping until
             * (if ever) neither run appears to be winning consistently anymore.
             */
            do {
                // Counts the run 1 elements greater than the tmp key. Searching from the hint
                // theLen1 - 1 starts at the high end being consumed.
                count1 = theLen1 - gallopRight(cursor2, theBase1, theLen1, theLen1 - 1, true, false);
                if (count1 != 0) {
                    dest -= count1;
                    cursor1 -= count1;
                    theLen1 -= count1;
                    // The cursors point at the next slot to fill, so the copied block starts one
                    // above them.
                    copy(cursor1 + 1, dest + 1, count1);
                    if (theLen1 == 0) {
                        break outer;
                    }
                }
                setFromTmp(cursor2--, dest--); // As above
                if (--theLen2 == 1) {
                    break outer;
                }

                // Counts the tmp elements not less than the current run 1 element. They go above
                // it, preserving input order for equal elements.
                count2 = theLen2 - gallopLeft(cursor1, 0, theLen2, theLen2 - 1, false, true);
                if (count2 != 0) {
                    dest -= count2;
                    cursor2 -= count2;
                    theLen2 -= count2;
                    copyFromTmp(cursor2 + 1, dest + 1, count2);
                    if (theLen2 <= 1) {  // theLen2 == 1 || theLen2 == 0
                        break outer;
                    }
                }
                set(cursor1--, dest--); // As above
                if (--theLen1 == 0) {
                    break outer;
                }
                minGallop--;
            } while (count1 >= MIN_GALLOP | count2 >= MIN_GALLOP);
            if (minGallop < 0) {
                minGallop = 0;
            }
            minGallop += 2;  // Penalize for leaving gallop mode
        }  // End of "outer" loop

        mMinGallop = minGallop < 1 ? 1 : minGallop;  // Write back to field

        if (theLen2 == 1) {
            // Run 1 still has elements here, and all of them move above run 2's first element.
            assert theLen1 > 0;
            dest -= theLen1;
            cursor1 -= theLen1;
            copy(cursor1 + 1, dest + 1, theLen1);

            setFromTmp(cursor2, dest); // Move first elt of run2 to front of merge
        } else if (theLen2 == 0) {
            // Run 2's first element is known to precede all of run 1, so run 2 must end with one
            // element left. Reaching zero here is only possible with an inconsistent comparison.
            throw new IllegalArgumentException(
                    "Comparison method violates its general contract!");
        } else {
            copyFromTmp(0, dest - (theLen2 - 1), theLen2);
        }
    }

    /**
     * Sets value from {@code theSrcIndex} slot's block data area to {@code theDstIndex} slot's block data area.
     *
     * @param theSrcIndex  source index to use
     * @param theDstIndex  destination index to use
     */
    protected void set(final long theSrcIndex, final long theDstIndex) {
        // Copies one slot within the main area.
        mBlockDataArea.copyMemory(addressOfIndex(theSrcIndex), addressOfIndex(theDstIndex), mSlotSize, mBlockDataArea);
    }

    /**
     * Sets value from {tmp area}'s block data area to {@code theDstIndex} slot's block data area.
     *
     * @param theSrcIndex   source index to use (index of a slot at {@code tmp area})
     * @param theDstIndex   destination index to use
     */
    protected void setFromTmp(final long theSrcIndex, final long theDstIndex) {
        // The destination is in the main area and the source is in tmp.
        mBlockDataArea.copyMemory(addressOfIndex(theSrcIndex), addressOfIndex(theDstIndex), mSlotSize, mTmp);
    }

    /**
     * Reads long value adding to the memory address which points to given index data area start.
     *
     * @param theIndex  value index to read
     * @param theTmp    defines what we should read - memory block data area or {@code tmp area}
     * @return          long value adding to the memory address which points to given index data area start
     */

    protected long readLong(final long theIndex, final boolean theTmp) {
        // The flag selects which area the slot index refers to.
        if (theTmp) {
            return mTmp.readLong(addressOfIndex(theIndex));
        }
        return mBlockDataArea.readLong(addressOfIndex(theIndex));
    }

    /**
     * Copies data from memory area starting with {@code theSrcIndex} slot to the memory area which starts
     * from {@code theDstIndex} slot. Number of slots to copy is determined by the {@code theCount}.
     *
     * @param theSrcIndex  source index
     * @param theDstIndex  destination index
     * @param theCount     number of slots to copy
     */
    protected void copy(final long theSrcIndex, final long theDstIndex, final long theCount) {
        // addressOfIndex is also used to turn a slot count into a byte length. A zero or negative
        // count copies nothing.
        if (theCount > 0) {
            mBlockDataArea.copyMemory(addressOfIndex(theSrcIndex), addressOfIndex(theDstIndex),
                    addressOfIndex(theCount), mBlockDataArea);
        }
    }

    /**
     * Copies data from processed memory block data area starting with {@code theSrcIndex} slot to the memory
     * area of {@code tmp area} denoted by the {@code theDstIndex} slot. Number of slots to copy is determined by
     * the {@code theLength}.
     *
     * @param theSrcIndex  source index
     * @param theDstIndex  destination tmp index
     * @param theLength    number of slots to copy to tmp
     */
    protected void copyToTmp(long theSrcIndex, long theDstIndex, long theLength) {
        // Copies from the main area into tmp. An empty length is skipped.
        if (theLength > 0) {
            mTmp.copyMemory(addressOfIndex(theSrcIndex), addressOfIndex(theDstIndex),
                            addressOfIndex(theLength), mBlockDataArea);
        }
    }

    /**
     * Copies data from {@code tmp area} starting with {@code theSrcIndex} slot to the memory area of processed
     * memory block data area, which starts from {@code theDstIndex} slot. Number of slots to copy is determined by
     * the {@code theLength}.
     *
     * @param theSrcIndex  source {@code tmp} index
     * @param theDstIndex  destination index
     * @param theLength    number of slots to copy from tmp area
     */
    protected void copyFromTmp(long theSrcIndex, long theDstIndex, long theLength) {
        // Copies a tmp block back into the main area. An empty length is skipped.
        if (theLength > 0) {
            mBlockDataArea.copyMemory(addressOfIndex(theSrcIndex), addressOfIndex(theDstIndex), addressOfIndex(theLength), mTmp);
        }
    }

    /**
     * Compares value stored in given memory block data area address with value stored in given {@code tmp area}
     * address.
     *
     * @param   theIndex     source element index
     * @param   theTmpIndex  destination element index
     * @return  result of comparison between values stored in given addresses
     */
    private int compareTmpRight(final long theIndex, final long theTmpIndex) {
        // The main-area element is the left operand and the tmp element the right.
        return compare(theIndex, theTmpIndex, false, true);
    }

    /**
     * Compares value stored in given {@code tmp area} address with value stored in given memory block data area
     * address.
     *
     * @param   theTmpIndex  source element index (it's expected to be index of {@code tmp area}
     * @param   theIndex     destination element index (it's expected to be index of memory block data area)
     * @return  result of comparison between values stored in given addresses
     */
    private int compareTmpLeft(final long theTmpIndex, final long theIndex) {
        // The tmp element is the left operand and the main-area element the right.
        return compare(theTmpIndex, theIndex, true, false);
    }

    /**
     * Compares value stored at given addresses
     *
     * @param   theLeftIndex     source element index
     * @param   theRightIndex    destination element index
     * @return  result of comparison between values stored in given addresses
     */
    protected int compare(final long theLeftIndex, final long theRightIndex) {
        return compare(theLeftIndex, theRightIndex, false, false);
    }

    @SuppressWarnings("SameParameterValue")
    private int compare(final long theLeftIndex, final long theRightIndex, final boolean isLeftTmp, final boolean isRightTmp) {
        // Every comparison passes through processDirection, so callers see results already
        // adjusted to the sort order.
        return processDirection(compare0(theLeftIndex, theRightIndex, isLeftTmp, isRightTmp));
    }

    /**
     * Calculates the number of elements of the tmp area.
     *
     * @return   the number of elements of the tmp area
     */
    protected abstract long getTmpSize();

    /**
     * Compares value stored at given addresses. Defines whether the left and/or right arguments are from tmp or not.
     * @param   theLeftIndex   source element index
     * @param   theRightIndex  destination element index
     * @param   isLeftTmp      defines whether left argument is from tmp
     * @param   isRightTmp     defines whether right argument is from tmp
     * @return  result of comparison between values stored in given addresses
     */
    protected abstract int compare0(long theLeftIndex, long theRightIndex,
                                    boolean isLeftTmp, boolean isRightTmp);

    /**
     * Sets current value to the new given value.
     *
     * @param theValue    that is to be set as current
     */
    protected abstract void setCurrent(long theValue);
}
