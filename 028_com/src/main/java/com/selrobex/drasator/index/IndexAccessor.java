package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * Bundles the operations from Index that a client can use to access data in the
 * index.
 *
 */
public interface IndexAccessor extends AutoCloseable{
	/**
	 * Check before use: accessors are AutoCloseable and may already be closed.
	 */
	public boolean isOpen();
	@Override
	public void close() throws IndexException;
	public MappingDictionary getMappings();
}
