/*
 * Presents a DataArea as a tape whose id is the id of the selected area. createTape creates a new
 * area, selects it and returns its id. gotoTape and dispose pass through to the area. The context,
 * usage strategy and chain factory are stored for subclasses, which read the block size through
 * blockSizeBitPosition.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.util.Utilities;

/**
 * <p>
 * Base memory tape class.
 * <p/>
 */
public class BaseDataMemoryTape<D extends DataArea> implements MemoryTape {
	protected final D mTapeArea;

    protected final MemoryContext mMemoryContext;
    protected final MemoryBlockChainFactory mMemoryBlockChainFactory;
    protected final MemoryTypeUsageStrategy mMemoryTypeUsageStrategy;

    protected BaseDataMemoryTape(final D theDataArea, final MemoryContext theMemoryContext,
                                 final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                 final MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mTapeArea = theDataArea;
        mMemoryContext = theMemoryContext;
        mMemoryTypeUsageStrategy = theMemoryTypeUsageStrategy;
        mMemoryBlockChainFactory = theMemoryBlockChainFactory;
    }

    @Override
	public int createTape() {
        // Creating an area does not select it, so gotoArea runs next; getId then reads the new id
        // back.
        mTapeArea.gotoArea(mTapeArea.createArea());
		return mTapeArea.getId();
    }

    @Override
	public MemoryBlockChainFactory getMemoryBlockChainFactory() {
        return mMemoryBlockChainFactory;
    }

	@Override
	public MemoryContext getMemoryContext() {
		return mMemoryContext;
	}

	@Override
	public void gotoTape(int theId) {
		mTapeArea.gotoArea(theId);
  	}

	@Override
	public void dispose() {
        // Skips disposal when no real area is selected.
        if (mTapeArea.getId() != Utilities.DUMMY_INDEX) {
            mTapeArea.dispose(mTapeArea.getId());
        }
    }

    public D getTapeArea() {
        return mTapeArea;
    }
    
    public boolean isEmpty() {
    	// Calls isEmpty on the selected area's chain, so a tape must be selected first.
    	return mTapeArea.get().isEmpty();
    }
    
	protected int blockSizeBitPosition() {
        return mMemoryContext.getBlockSizeBitPosition();
    }
}
