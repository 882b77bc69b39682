/*
 * Declares an id-addressed data area backed by a chain of memory blocks. It is iterable block by
 * block and returns its chain through get, with memory release and id disposal as separate calls.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainManager;

import java.util.function.Supplier;

public interface DataArea extends Iterable<MemoryBlock>, Supplier<MemoryBlockChain> {

  int getId();

  void reset();

  boolean isEmpty();

  @Override
  MemoryBlockChain get();

  void gotoArea(int theAreaId);

  MemoryBlockChainManager getMemoryBlockChainManager();

  /**
   * Memory release and id disposal are distinct operations, so an area's memory can be freed
   * separately from disposing its id.
   */
  void disposeMemory(int theAreaId);

  void dispose(int theAreaId);

  int createArea();
}
