/*
 * Creates DefaultMemoryBlockChain instances that share one MemoryContext and one
 * MemoryTypeUsageStrategy. Each new chain reads its current and fallback memory types from the
 * strategy when built.
 */
package com.selrobex.memory.memoryblock;

final public class DefaultMemoryBlockChainFactory implements MemoryBlockChainFactory {

    private final MemoryContext mMemoryContext;
    private final MemoryTypeUsageStrategy mMemoryTypeUsageStrategy;

    public DefaultMemoryBlockChainFactory(MemoryContext memoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        mMemoryContext = memoryContext;
        mMemoryTypeUsageStrategy = theMemoryTypeUsageStrategy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryBlockChain createMemoryBlockChain() {
        return new DefaultMemoryBlockChain(mMemoryContext, mMemoryTypeUsageStrategy);
    }
}
