/*
 * Base for tapes backed by a Collection that subclasses expose through getCollection. The
 * constructor keeps the memory context and usage strategy, copies the byte order from the context
 * and builds a DefaultMemoryBlockChainFactory from both. mId holds the selected tape. dispose
 * selects the given id, releases that collection through the factory and clears the id.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.DefaultMemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Collection;
import com.selrobex.memory.util.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents base tape class which is backed by a collection.
 * The collection is released through the collection factory on dispose.
 */
public abstract class BaseTape<T extends Collection> {
	/**
	 * getClass gives each concrete subclass its own logger.
	 */
	protected final Logger mLogger = LoggerFactory.getLogger(getClass());
	protected static final int DUMMY_INDEX_ID = Utilities.DUMMY_INDEX;
	/**
	 * Current tape id; DUMMY_INDEX_ID means none is selected.
	 */
	protected int mId = DUMMY_INDEX_ID;
	protected final boolean mUseBigEndian;
	protected final MemoryContext mMemoryContext;
	private final CollectionFactory<T> mCollectionFactory;
	protected final MemoryTypeUsageStrategy mMemoryTypeUsageStrategy;
	protected final MemoryBlockChainFactory mMemoryBlockChainFactory;

	protected BaseTape(final MemoryContext theMemoryContext,
	                   final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
	                   final CollectionFactory<T> theCollectionFactory) {
		mMemoryContext = theMemoryContext;
		mCollectionFactory = theCollectionFactory;
		mUseBigEndian = theMemoryContext.isUseBigEndian();
		mMemoryTypeUsageStrategy = theMemoryTypeUsageStrategy;
		// Subclass field initializers can use this factory, because it is set before they run.
		mMemoryBlockChainFactory = new DefaultMemoryBlockChainFactory(theMemoryContext, theMemoryTypeUsageStrategy);
	}

	public void gotoTape(final int theId) {
		// Only records the id; subclasses decide what it selects.
		mId = theId;
	}

	protected abstract T getCollection();

	public void dispose(final int theId) {
		// The id is selected first so that getCollection resolves the collection for that tape.
		gotoTape(theId);
		// With no factory there is nothing to release, but the id is still cleared.
		if (mCollectionFactory != null) {
			mCollectionFactory.releaseCollection(getCollection());
		}
		mId = Utilities.DUMMY_INDEX;
	}
}
