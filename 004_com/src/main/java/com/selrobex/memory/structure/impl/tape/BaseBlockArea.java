/*
 * Manages memory block chains by integer id, keeping one chain selected as the current area so
 * that later calls act on it. Chains are created, looked up and released through a private
 * MemoryBlockChainManager, which builds them with the factory passed in. createArea only creates
 * and prepares a chain; gotoArea must select it before get, isEmpty, reset or iteration can use
 * it. dispose frees the chain's memory, returns the id to the manager and leaves no area selected.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChainManager;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Represents base area which contains memory block chain
 */
public abstract class BaseBlockArea implements DataArea {
    private static final int DUMMY_INDEX_ID = Utilities.DUMMY_INDEX;
    /**
     * Id of the selected area; DUMMY_INDEX_ID means none is selected and mMemoryBlockChain is
     * null.
     */
    private int mId = DUMMY_INDEX_ID;

    protected MemoryBlockChain mMemoryBlockChain;

    private final MemoryBlockChainFactory mMemoryBlockChainFactory;

    /**
     * One iterator instance serves every iterator() call, so starting a second iteration restarts
     * the first.
     */
    private final MemoryBlockIterator mPartitionIterator = new MemoryBlockIterator();
    private final MemoryBlockChainManager mMemoryBlockChainManager = new MemoryBlockChainManager();

    public BaseBlockArea(final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mMemoryBlockChainFactory = theMemoryBlockChainFactory;
    }

    @Override
	public MemoryBlockChain get() {
        return mMemoryBlockChain;
    }

    @Override
	public void gotoArea(final int theId) {
        mId = theId;
        // Selecting the dummy id clears the chain rather than asking the manager for it.
        mMemoryBlockChain = (theId == DUMMY_INDEX_ID) ? null : mMemoryBlockChainManager.get(theId);
    }

    @Override
    public int getId() {
        return mId;
    }
    
    @Override
    public boolean isEmpty() {
    	// Reads the size of the selected chain, so an area must be selected first.
    	return getMemoryBlocksCount() == 0;
    }

    /**
     * @return newly created area id
     */
    @Override
    public int createArea() {
        // The new chain is not selected here; the caller passes the returned id to gotoArea.
        final int aId = mMemoryBlockChainManager.createMemoryBlockChain(mMemoryBlockChainFactory);
        final MemoryBlockChain mDataMemoryBlockChain = mMemoryBlockChainManager.get(aId);
        mDataMemoryBlockChain.reset();
        // The fresh chain starts with no current block.
        mDataMemoryBlockChain.setCurrentBlock(DUMMY_INDEX_ID);
        return aId;
    }

    @Override
    public void disposeMemory(final int theId) {
        final MemoryBlockChain mDataMemoryBlockChain = mMemoryBlockChainManager.get(theId);
        mDataMemoryBlockChain.dispose();
    }

    @Override
    public void reset() {
        mMemoryBlockChain.reset();
        // After the in-memory reset, any spilled file is deleted and detached from the chain.
        if (mMemoryBlockChain.getSpilledFile() != null) {
            SpillingUtil.deleteFile(mMemoryBlockChain.getSpilledFile());
            get().setSpilledFile(null);
        }
    }

    @Override
    public void dispose(final int theId) {
        if (theId != DUMMY_INDEX_ID) {
            // Memory is freed before the id goes back to the manager, because disposeMemory looks
            // the chain up by that id.
            disposeMemory(theId);
            mMemoryBlockChainManager.releaseMemoryBlockChain(theId);
            // Clears the selection so the released chain is no longer reachable through get.
            gotoArea(DUMMY_INDEX_ID);
        }
    }

    @Override
    public Iterator<MemoryBlock> iterator() {
        // Restarts the shared iterator at block 0 before handing it out.
        mPartitionIterator.reset();
        return mPartitionIterator;
    }

    @Override
    public MemoryBlockChainManager getMemoryBlockChainManager() {
        return mMemoryBlockChainManager;
    }

	protected int getMemoryBlocksCount() {
        return mMemoryBlockChain.size();
    }

    protected MemoryBlock getMemoryBlock(final int theMemoryBlockId) {
        return mMemoryBlockChain.get(theMemoryBlockId);
    }

    /**
     * Obtains up to the given number of memory blocks in the chain
     * and then resets the chain.
     */
    protected void createMemoryBlocks(final int theAcquiredMemoryBlocksCount) {
        //noinspection StatementWithEmptyBody
        for (int i = 0; i < theAcquiredMemoryBlocksCount && mMemoryBlockChain.obtainNext(); ++i) {}
        // The loop stops after the requested count or at the first failed obtainNext; asking for 4
        // when only 2 can be obtained leaves it after 2.
        mMemoryBlockChain.reset();
    }

    /**
     * An iterator over memory blocks area
     */
    private final class MemoryBlockIterator implements Iterator<MemoryBlock> {
        /**
         * Index of the next block to return, set to 0 by reset.
         */
        private int mMemoryBlocksId;

        @Override
		public boolean hasNext() {
            // Compared against the size of the chain selected when hasNext runs, not when the
            // iteration started.
            return mMemoryBlocksId < mMemoryBlockChain.size();
        }

        @Override
		public MemoryBlock next() {
            if (!hasNext()) {
                throw new NoSuchElementException("");
            }

            // Returns the block at the current index, then moves the index forward by one.
            return mMemoryBlockChain.get(mMemoryBlocksId++);
        }

        void reset() {
            mMemoryBlocksId = 0;
        }

    }
}
