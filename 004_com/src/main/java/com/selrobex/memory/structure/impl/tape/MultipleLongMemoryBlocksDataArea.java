/*
 * A block data area that tells a BlockListener about acquired blocks. After each acquisition
 * through the parent class, the listener receives the new block only while the chain's size is
 * exactly 1, which covers the chain's first block. Every other write and read is inherited
 * unchanged.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;

public final class MultipleLongMemoryBlocksDataArea extends MemoryBlocksDataArea {

  private final BlockListener mListener;

  public MultipleLongMemoryBlocksDataArea(final MemoryContext theMemoryContext,
                                          final BlockListener theListener,
                                          final MemoryBlockChainFactory theMemoryBlockChainFactory) {
    super(theMemoryContext, theMemoryBlockChainFactory);
    mListener = theListener;
  }

  @Override
  protected MemoryBlock acquireNextBlockForWrite() {
    final MemoryBlock aMemoryBlock = super.acquireNextBlockForWrite();
    if (mMemoryBlockChain.size() == 1) {
      mListener.call(aMemoryBlock);
    }
    return aMemoryBlock;
  }
}
