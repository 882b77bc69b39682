package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.iterator.memory.AggregatorMemoryTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;

import java.util.function.Supplier;

/**
 * Memory tape iterator over the hashTable elements held in memory blocks.
 *
 */
public final class HashTableMemoryTapeIterator extends AggregatorMemoryTapeIterator {

  /**
   * Creates a new memory tape iterator over the objects and collections with hashTable for memory
   *
   * @param theOpenAddressingTable hashtable over the memory cells
   * @param theAddressPartitions the hashtable cells partitions list instance {@link PartitionsArea} structure partitions instance
   * @param theOverFlowPartitionsArea the hashtable cells partitions overflow area
   * @param theDataMemoryBlockChainHolder the memory chain holder which specifies memory buffer (and spilled file) and elements
   * @param theHashTableContext hashtable context required for hashTable memory lookup purposes
   * @param theMemoryContext memory context to provide memory configurations
   */
  public HashTableMemoryTapeIterator(ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable,
                                     PartitionsArea theAddressPartitions, MemoryBlockAddressArea theOverFlowPartitionsArea,
                                  Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                                  ConventionalHashTableContext theHashTableContext, MemoryContext theMemoryContext) {
    // All arguments pass straight to the aggregator memory iterator. Only element creation
    // differs.
    super(theOpenAddressingTable, theAddressPartitions, theOverFlowPartitionsArea, theDataMemoryBlockChainHolder, theHashTableContext, theMemoryContext);
  }
  
  @Override
  protected HashTableTapeElementInput createElement(int theDataBlockOffset, int theDataBlockIndex, boolean theIsHeader) {
    // The input factory is shared and keeps settings between calls. Both flags are therefore set
    // on every call, so values left by another caller never carry over.
    mMemoryInputFactory.setUniquenessMode(false);
    mMemoryInputFactory.setElementHeader(theIsHeader);
    // The chain is fetched from the supplier on every call, so the input reads the chain that is
    // current at that moment.
    return mMemoryInputFactory.createMemoryInput(theDataMemoryBlockChainHolder.get(), theDataBlockOffset, theDataBlockIndex);
  }

}
