package com.selrobex.common.memory;

/**
 * Gives the number of bytes assigned to each component out of the memory the configuration was
 * built with.
 */
public interface MemoryConfiguration {

	public enum HeapComponent {
		DICT_VALUE_CACHE,
		DICT_INDEX_CACHE
	}

	public enum NativeComponent {
		/**
		 * StarRocks Query operator memory.
		 */
		QUERY_MEM_BLOCKS,

	    /**
		* The StarRocks process memory limit.
		*/
		STARROCKS_SIZE
	}

	public long getMemory(NativeComponent theComponent);

	public long getMemory(HeapComponent theComponent);
}
