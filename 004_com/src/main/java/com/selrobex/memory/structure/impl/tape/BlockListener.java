package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlock;

/**
 * Callback which performs an operation on a memory block.
 *
 */
public interface BlockListener {
	/**
	 * 
	 * @param theBlock iterated block
	 */
	void call(MemoryBlock theBlock);
}
