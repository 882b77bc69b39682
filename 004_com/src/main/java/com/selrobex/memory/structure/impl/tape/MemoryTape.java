/*
 * A disposable tape store: it creates tapes by index, switches to a given tape, and exposes its
 * memory context and block chain factory.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;

public interface MemoryTape extends Disposable {

  int createTape();

  void gotoTape(int theTapeIndex);

  MemoryContext getMemoryContext();

  MemoryBlockChainFactory getMemoryBlockChainFactory();
}
