package com.selrobex.memory.memoryblock;

import com.selrobex.common.base.Disposable;

import java.io.File;

/**
 * It is iterable sequence of memory blocks.
 * <p>
 * This sequence dynamically changes, we can add elements to the end (acquireNext), delete some elements  from any place (release).
 * <p>
 * We have pointer referring to current memory block, you can read element from this block, or write element to this block.
 * It is possible to move to next block(gotoNext) and return to currentBlock (currentBlock).
 * <p>
 * MemoryBlockChain should be used only for:
 * <ol>
 * <li>sequence traverse forward mostly (restricted backward traverse allowed)</li>
 * <li>adding elements to the end mostly (i.e. append-only, deleting allowed)</li>
 * <li>sequence may be traversed and elements added concurrently (deleting is an exclusive operation)</li>
 * </ol>
 * <p>
 * The main aim of this sequence is to implement the approach, whereby we use internal and external memory together.
 */
public interface MemoryBlockChain extends Disposable {

    /**
     * @return amount of elements in this sequence
     */
    int size();

    /**
     * Clear this sequence. After this method invocation the current blockIndex and offset becomes 0.
     */
    void clear();

    /**
     * Set current block and offset to zero
     */
    void reset();

    /**
     * @return offset in current block
     */
    int currentBlockOffset();

    /**
     * @return the current blockIndex
     */
    int currentIndex();

    /**
     * @return true when sequence has no elements
     */
    boolean isEmpty();

    /**
     * Make current the next element after the current. It may change currentBlock(currentBlockOffset).
     *
     * @return when current is not last
     */
    boolean gotoNext();

    /**
     * Change current to the last element in this sequence.
     * In case when it is absent last element, is added then acquire some block from the any source (from cache, create new, etc).
     * This method changes currentBlock(currentBlockOffset)
     *
     * @return true when a new block was acquired, false when no block is available
     */
    boolean acquireNext();

    /**
     * Change current to the last element in this sequence or goto next element.
     * This method changes currentBlock(currentBlockOffset)
     *
     * @return true when current is not last or a new block was acquired, false when no block is available
     */
    boolean obtainNext();

    /**
     * Change current to the next element in this sequence.
     * <p>
     * It is possible that we appended new blocks using acquire but current block index is not increased. We fetch needed element and make it current.
     *  @return true when a next block exists or was obtained, false when no block is available
     */
    boolean checkNext();

    /**
     * @return pointer to current memory block
     */
    MemoryBlock current();

    /**
     * Makes the block with the specified index current; current becomes null when the index is out of range
     *
     * @param idx index of memory block to make current
     */
    void setCurrentBlock(int idx);

    /**
     * Returns the block at idx in chain order without moving the cursor.
     */
    MemoryBlock get(int idx);

    /**
     * Removes block with specified index from chain, and returns removed block
     * e.g this method removes the last block, and returns removed block
     *
     * @param idx index of block to remove
     * @return removed block
     */
    MemoryBlock remove(int idx);

    /**
     * Removes and returns the first block in the chain.
     */
    MemoryBlock pop();

    /**
     * Removes the last block from chain and return it to pool
     */
    void chop();

    /**
     * releases memory block from chain with specified index
     * e.g this method removes the first block
     *
     * @param idx index of block to release
     */
    void release(int idx);

    /**
     * Add new block to chain
     *
     * @param block block to add
     */
    void add(MemoryBlock block);

    /**
     * Get spilled file if it exists. can return null
     *
     * @return spilled file
     */
    File getSpilledFile();

    /**
     * Set spilled file. This method should be used as part of spilling logic
     *
     * @param file spilled file
     */
    void setSpilledFile(File file);

    /**
     * method removes unused memory blocks in mChain.
     */
    void releaseUnusedBlocks();

    /**
     * Getter for the length of the memory block chain.
     *
     * @return
     */
    int getActualBlocksCount();

    /**
     * Getter for the amount of all memory elements in the memory chain.
     *
     * @return, not masked element is a single variable-sized element or single "piece" of a mask, which includes stored value.
     */
    long getTotalElementsCount();

    /**
     * getter for the number of elements in the current memory block.
     *
     * @return block elements count;
     */
    long getMemoryElementsCount();

    /**
     * getter for a spilled data portion.
     *
     * @return total spilled bytes
     */
    long getTotalSpilledBytes();

    /**
     * Sets the offset of the current block to integer value.
     *
     * @param theOffset offset in bytes to move pointer of current element
     */
    void setCurrentBlockOffset(int theOffset);

    /**
     * Sets the amount of memory blocks in the chain.
     *
     * @param theActualBlocksCount, totalMemoryBlocksCount amount of memory block in the chain
     */
    void setActualBlocksCount(int theActualBlocksCount);

    /**
     * Counts for how many elements memory blocks contains at the moment.
     *
     * @param theMemoryElementsCount, number of elements
     */
    void setMemoryElementsCount(long theMemoryElementsCount);

    /**
     * Sums fields that indicate how much memory and memory blocks are spilled.
     *
     * @param theSpilledBytes
     */
    void incrementTotalSpilledBytes(long theSpilledBytes);

    /**
     * Increments the amount of memory blocks in the chain.
     */
    void incrementActualBlocksCount();

    /**
     * Increments amount of elements stored in current block.
     */
    void incrementMemoryElementsCount();

    /**
     * Increments amount of all elements stored in the chain.
     */
    void incrementTotalElementsCount();

    /**
     * Increments index of current block in block the chain.
     */
    void incrementCurrentBlockIndex();

    /**
     * Sets total elements count
     *
     * @param theTotalElementsCount , the value to set as total amount of element, stored during one iteration.
     */
    void setTotalElementsCount(long theTotalElementsCount);

    /**
     * Set total number of elements that has been spilled
     *
     * @param theTotalSpilledElementsCount
     */
    void setTotalSpilledElementsCount(long theTotalSpilledElementsCount);

    /**
     * Get total number of elements that has been spilled
     *
     * @return total spilled elements count
     */
    long getTotalSpilledElementsCount();

    /**
     * set total spilled bytes. usual for for reseting
     *
     * @param theSpilledBytes
     */
    void setTotalSpilledBytes(long theSpilledBytes);

    /**
     * related to the internal optimization, it allows to set the
     * initial portion of memory that will be used for storing small elements in chain.
     *
     * @param thePayLoad memory length in bytes.
     */
    void setPayLoad(long thePayLoad);

    /**
     * getter for the payload
     *
     * @return payload
     */
    long getPayLoad();

    /**
     * concatenates this block chain with the given one and clears the supplied one.
     *
     * @param theSourceMemoryBlockChain source memory block chain to attach
     */
    default void migrate(MemoryBlockChain theSourceMemoryBlockChain) {
        // Always takes index 0, so blocks keep their order and the source ends up empty. Moved
        // blocks are never returned to a pool.
        while (theSourceMemoryBlockChain.size() > 0) {
            add(theSourceMemoryBlockChain.remove(0));
        }
        // Both chains get their cursor and counters zeroed after the move.
        reset();
        theSourceMemoryBlockChain.clear();
    }

    /**
     * Trim chain by removing theBlockCount first memory blocks and setting current block to 0.
     *
     * @param theBlockCount count of first chain blocks to remove
     */
    default void trim(int theBlockCount) {
        // Implementations that support trimming must override this.
        throw new UnsupportedOperationException("unsupported");
    }

    /**
     * Set memory blocks to specific location in memory chain
     *
     * @param theDstIndex
     * @param theMemoryBlock
     */
    void setMemoryBlock(int theDstIndex, MemoryBlock theMemoryBlock);

    /**
     * sets to the origin values almost all status params of chain.
     */
    default void resetMemoryParams() {
        // Unlike reset(), this leaves total counts, payload and spill counters unchanged.
        setCurrentBlock(0);
        setActualBlocksCount(0);
        setCurrentBlockOffset(0);
        setMemoryElementsCount(0);
    }
}
