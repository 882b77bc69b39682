/*
 * Keeps an ordered list of memory blocks taken from the pools of a MemoryContext, along with a
 * cursor (block index, current block and offset) and counters for elements, spilled bytes and
 * payload. New blocks come from the pool of the current memory type. When that pool yields null,
 * the chain switches once to the fallback type, if the strategy gave one. Releasing returns a
 * block to the pool matching that block's own type, while remove, pop and clear only drop it from
 * the list. The counters are plain fields that callers set and increment; reset zeroes them and
 * moves the cursor to index 0.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.util.SpillingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final public class DefaultMemoryBlockChain implements MemoryBlockChain {
    private final List<MemoryBlock> mChain = new ArrayList<>();

    private final MemoryContext mMemoryContext;
    /**
     * Kept equal to mChain.get(mBlockIndex), or null when the index is outside the list;
     * setCurrentBlock, gotoNext and checkNext are where it is updated.
     */
    private MemoryBlock currentBlock;
    private int mBlockIndex;
    private int mOffset;
    private int mActualBlocksCount;
    private long mMemoryElementsCount;

    /**
     * Fallback memory type: fetchNextBlock uses it at most once and then nulls it, so after the
     * switch every fetch goes to the fallback pool for the rest of this chain's life.
     */
    private MemoryType nextMemoryType;
    private MemoryType mCurrentMemoryType;

    private long mTotalElementsCount;
    private long mPayLoad;
    private long mTotalSpilledBytes;
    private long mTotalSpilledElementsCount;
    private File mFile;

    public DefaultMemoryBlockChain(MemoryContext memoryContext, MemoryTypeUsageStrategy memoryTypeUsageStrategy) {
        mMemoryContext = memoryContext;
        nextMemoryType = memoryTypeUsageStrategy.getNextMemoryType();
        mCurrentMemoryType = memoryTypeUsageStrategy.getCurrentMemoryType();
        // The list is empty here, so reset leaves index 0 with a null current block.
        reset();
    }

    private MemoryBlock fetchNextFromPool() {
        // The pool is looked up on every call, so a change of mCurrentMemoryType takes effect on
        // the next fetch.
        return mMemoryContext.getMemoryBlockPool(mCurrentMemoryType).getNextMemoryBlock();
    }

    /**
     * try to fetch memory block from current pool.
     * when we have no memory at all then return null.
     * when obtain null from current pool
     * but we have fallback memory type then try to fetch memory block frrom fallback pool
     * @return memory block or null
     */
    private MemoryBlock fetchNextBlock() {
        //fetch from first pool
        MemoryBlock aMemoryBlock = fetchNextFromPool();
        if (aMemoryBlock != null){
            return aMemoryBlock;
        }
        if (nextMemoryType == null){
            return null;
        }
        // try to fetch from second pool
        mCurrentMemoryType = nextMemoryType;
        //next memory type is helpful only once
        nextMemoryType = null;
        // If the fallback pool is empty too this returns null, and later calls return null as soon
        // as the current pool does.
        return fetchNextFromPool();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acquireNext() {
        // On success the new block is appended and made current at the last index. On failure the
        // cursor goes back to index 0, so current becomes the first block, or null when the chain
        // is empty.
        currentBlock = fetchNextBlock();
        if (currentBlock == null){
            setCurrentBlock(0);
            return false;
        }
        add(currentBlock);
        setCurrentBlock(mChain.size() - 1);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkNext() {
        /* try current chain first*/
        if (currentIndex() < size() - 1){
            // A later block is already in the list, so nothing is fetched and the cursor does not
            // move.
            return true;
        }
        /* fetch next block from re-used blocks*/


        MemoryBlock aMemoryBlock = fetchNextBlock();
        if (aMemoryBlock == null){
            return false;
        }
        // The block is appended but the cursor index is not moved here.
        add(aMemoryBlock);
        // Fills in current when the index already pointed past the end. Example: two blocks, index
        // moved to 2 by incrementCurrentBlockIndex, current null; the fetched block lands at index
        // 2, and 2 < 3, so it becomes current.
        if(currentBlock == null && mBlockIndex < mChain.size()) {
            /* it's real use case for calling acquire next.
              ---|----|----- index 1### -----|----|----
              next block ed up at index 2, but we absent it due using re-used blocks
              consequently try to address to the right block*/
            currentBlock = mChain.get(mBlockIndex);
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryBlock remove(int theIndex) {
        // The removed block goes to the caller and not back to a pool. Offset, actual blocks,
        // memory elements and the cursor reset to 0, while totals, payload and spilled counters
        // are kept.
        MemoryBlock aMemoryBlock = mChain.remove(theIndex);
        setInitialState();
        return aMemoryBlock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryBlock pop() {
        // Removes the first block without touching the cursor, counters or pools; an empty chain
        // makes ArrayList throw IndexOutOfBoundsException.
        return mChain.remove(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void chop() {
        // Returns the last block to its pool; the cursor is not adjusted. On an empty chain the
        // index is -1 and ArrayList throws IndexOutOfBoundsException.
        release0(mChain.size() - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release(int theIndex) {
        release0(theIndex);
        // Unlike chop, releasing by index also resets the cursor and per-block counters through
        // setInitialState.
        setInitialState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean obtainNext() {
        // Short-circuit: acquireNext runs only when gotoNext finds the cursor on the last block or
        // beyond it.
        return gotoNext() || acquireNext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryBlock current() {
        return currentBlock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int currentIndex() {
        return mBlockIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return mChain.size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int currentBlockOffset() {
        return mOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getTotalElementsCount() {
        return mTotalElementsCount;
    }

    @Override
    public void setCurrentBlockOffset(int theOffset) {
        mOffset = theOffset;
    }

    @Override
    public void setActualBlocksCount(int theActualBlocksCount) {
        mActualBlocksCount = theActualBlocksCount;
    }

    @Override
    public void setMemoryElementsCount(long theMemoryElementsCount) {
        mMemoryElementsCount = theMemoryElementsCount;
    }

    @Override
    public long getMemoryElementsCount() {
        return mMemoryElementsCount;
    }

    @Override
    public long getTotalSpilledBytes() {
        return mTotalSpilledBytes;
    }

    @Override
    public void incrementTotalSpilledBytes(long theSpilledBytes) {
        mTotalSpilledBytes += theSpilledBytes;
    }

    @Override
    public void incrementActualBlocksCount() {
        mActualBlocksCount++;
    }

    @Override
    public void incrementMemoryElementsCount() {
        mMemoryElementsCount += 1;
    }

    @Override
    public void incrementTotalElementsCount() {
        mTotalElementsCount += 1;
    }

    @Override
    public void incrementCurrentBlockIndex() {
        // Can move the index past the last block, leaving current null until checkNext appends a
        // block there.
        setCurrentBlock(currentIndex() + 1);
    }

    @Override
    public void setTotalElementsCount(long theTotalElementsCount) {
        mTotalElementsCount = theTotalElementsCount;
    }

    @Override
    public void setTotalSpilledElementsCount(long theTotalSpilledElementsCount) {
        this.mTotalSpilledElementsCount = theTotalSpilledElementsCount;
    }

    @Override
    public long getTotalSpilledElementsCount() {
        return mTotalSpilledElementsCount;
    }

    @Override
    public void setTotalSpilledBytes(long theSpilledBytes) {
        mTotalSpilledBytes = theSpilledBytes;
    }

    @Override
    public void setPayLoad(long thePayLoad) {
        mPayLoad = thePayLoad;
    }

    @Override
    public long getPayLoad() {
        return mPayLoad;
    }

    @Override
    public void releaseUnusedBlocks() {
        // Keeps mActualBlocksCount + 1 blocks and returns the rest, from the end, to their pools.
        // Example: an actual count of 2 with 5 blocks removes the last two, leaving 3.
        while (mActualBlocksCount < size() -1) {
            releaseBlock(mChain.remove(size() -1));
        }
    }

    @Override
    public int getActualBlocksCount() {
        return mActualBlocksCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCurrentBlock(int idx) {
        mBlockIndex = idx;
        // Any index is accepted; outside 0 to size - 1, current becomes null instead of throwing.
        currentBlock = mBlockIndex >= 0 && mBlockIndex < mChain.size() ? mChain.get(mBlockIndex) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryBlock get(int blockIndex) {
        return mChain.get(blockIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add(MemoryBlock element) {
        mChain.add(element);
    }

    @Override
    public File getSpilledFile() {
        return mFile;
    }

    @Override
    public void setSpilledFile(File theSpilledFile) {
        mFile = theSpilledFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean gotoNext(){
        // Also false on an empty chain, where size - 1 is -1; the offset is not reset when moving.
        if (mBlockIndex >= mChain.size() - 1){
            return false;
        }
        mBlockIndex ++;
        currentBlock = mChain.get(mBlockIndex);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // The blocks leave the list without going back to their pools; the spilled file reference
        // is kept.
        mChain.clear();
        reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        setInitialState();
        mPayLoad = 0;
        mTotalSpilledBytes = 0;
        mTotalElementsCount = 0;
        mTotalSpilledElementsCount = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return mChain.size();
    }

    @Override public void dispose() {
        // Every block goes back to the pool of its own type before the list is cleared; then the
        // spilled file is handed to SpillingUtil.deleteFile and forgotten.
        for (int aIdx = 0; aIdx < mChain.size(); aIdx++) {
            MemoryBlock aMemoryBlock = mChain.get(aIdx);
            releaseBlock(aMemoryBlock);
        }
        mChain.clear();
        SpillingUtil.deleteFile(getSpilledFile());
        setSpilledFile(null);
        reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void migrate(MemoryBlockChain theSourceMemoryBlockChain){
        // Appends the source's blocks by reference in their order, resets this chain's cursor and
        // counters, then calls clear on the source.
        for (int aIdx = 0; aIdx < theSourceMemoryBlockChain.size(); aIdx++){
            add(theSourceMemoryBlockChain.get(aIdx));
        }
        reset();
        theSourceMemoryBlockChain.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void trim(int theBlockCount) {
        // Each pass releases index 0, so the next block shifts into it. Example: with five blocks,
        // trim(2) returns the first two to their pools and leaves the former blocks 2 to 4 at 0 to
        // 2, with the cursor on 0; offset and counters are not reset.
        for (int aBlockIndex = 0; aBlockIndex < theBlockCount; aBlockIndex++) {
            release0(0);
        }
        setCurrentBlock(0);
    }

    @Override
    public void setMemoryBlock(int theDstIndex, MemoryBlock theMemoryBlock) {
        // Replaces the block at that index without releasing the old one, and current is not
        // refreshed even when that index is the current one.
        mChain.set(theDstIndex, theMemoryBlock);
    }

    private void release0(int theIndex) {
        MemoryBlock aMemoryBlock = mChain.remove(theIndex);
        releaseBlock(aMemoryBlock);
    }

    private void releaseBlock(MemoryBlock theMemoryBlock) {
        // The pool is chosen by the block's own type, not mCurrentMemoryType, so blocks fetched
        // before a fallback switch go back to their original pool.
        MemoryBlockPool memoryBlockPool = mMemoryContext.getMemoryBlockPool(theMemoryBlock.type());
        memoryBlockPool.releaseMemoryBlock(theMemoryBlock);
    }

    private void setInitialState() {
        // Resets only the cursor and per-block counters; remove and release rely on this, while
        // reset also zeroes the chain-wide totals.
        mOffset = 0;
        mActualBlocksCount = 0;
        mMemoryElementsCount = 0;
        setCurrentBlock(0);
    }

}
