package com.selrobex.drasator.index.disk;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.btree.impl.UnsortedBPlusTreeBuilder;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * <p>A loader implementation which is used to bulk load data into an index which does
 * its work in a number of concurrent stages:</p>
 *
 * <ul>
 * <li>Load data in memory from the input
 * <li>Add the data to each of the index builders
 * <li>As the data is processed, each index is created concurrently.
 * </ul>
 */
abstract class AbstractConcurrentDiskIndexLoader extends AbstractDiskIndexLoader implements IndexBulkLoader {

	/**
	 * The index builders which will construct the indexes
	 */
	private final MultiIndexBuilder[] mIndexBuilders;

    /**
     * Group to execute the copying of memory to temp files
     */
	private ExecutionGroup mExecutionGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

    AbstractConcurrentDiskIndexLoader(@Disk SelectivityStatistics.Factory theStatsFactory,
									  DiskFile.Factory theFileFactory,
									  @Assisted Metadata theOptions) throws IOException {
		super(theStatsFactory, theFileFactory, theOptions);

		// The array length must equal the number of builders createTreeBuilders adds. A ternary
		// order it handles but isTernary rejects would overflow the array, and one isTernary
		// accepts but it skips would leave a null slot.
		int aBuilderCount = 0;
		for (IndexOrder aOrder : mOptions.get(IndexOptions.INDEX_STRATEGY).getOrders()) {
			if (aOrder.isTernary()) {
				aBuilderCount++;
			}
		}

        mIndexBuilders = new MultiIndexBuilder[aBuilderCount];

		createTreeBuilders();
	}

	private void createTreeBuilders() throws IOException {
        int aIndex = 0;

		IndexStrategy aStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);
		if (aStrategy.contains(IndexOrder.SPO)) {
			// Only the SPO builder also carries the context index, so C is built only when SPO is
			// in the strategy.
			mIndexBuilders[aIndex++] = new MultiIndexBuilder(IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C);
		}
		if (aStrategy.contains(IndexOrder.POS)) {
			mIndexBuilders[aIndex++] = new MultiIndexBuilder(IndexOrder.POS, IndexOrder.PO, IndexOrder.P);
		}
		if (aStrategy.contains(IndexOrder.OSP)) {
			mIndexBuilders[aIndex++] = new MultiIndexBuilder(IndexOrder.OSP, IndexOrder.OS, IndexOrder.O);
		}

		// These ternary orders have a binary count index but no unary one.
		if (aStrategy.contains(IndexOrder.PSO)) {
			mIndexBuilders[aIndex++] = new MultiIndexBuilder(IndexOrder.PSO, IndexOrder.PS);
		}
		if (aStrategy.contains(IndexOrder.SOP)) {
			mIndexBuilders[aIndex++] = new MultiIndexBuilder(IndexOrder.SOP, IndexOrder.SO);
		}
		if (aStrategy.contains(IndexOrder.OPS)) {
			mIndexBuilders[aIndex++] = new MultiIndexBuilder(IndexOrder.OPS, IndexOrder.OP);
		}

        // Context last orders
        IndexOrder[] aContextLastOrders = {IndexOrder.SPOC, IndexOrder.SOPC, IndexOrder.PSOC, IndexOrder.POSC,
                                           IndexOrder.OSPC, IndexOrder.OPSC};

        // Context-last orders get only a ternary builder, with no count builder and so a null
        // listener.
        for (IndexOrder aOrder : aContextLastOrders) {
			if (aStrategy.contains(aOrder)) {
				mIndexBuilders[aIndex++] = new MultiIndexBuilder(aOrder);
			}
        }
	}

	protected abstract void flushBuilders() throws ExecutionException, InterruptedException;

	/**
	 * Copy the given quads into each of the index builders, then clear the list and
	 * signal the builders to flush their buffers to disk.
	 *
	 * @param theList
	 * 		the quads to copy
	 *
	 * @throws ExecutionException
	 * 		if one of the copy tasks fails
	 * @throws InterruptedException
	 * 		if interrupted while waiting for the tasks
	 */
	protected synchronized void flushBuilders(BufferList<Quad> theList) throws ExecutionException, InterruptedException {
		// Wait for all pending tasks to complete
        mExecutionGroup.executeAndWait();

		// add the data to all of the indexes at once
		for (MultiIndexBuilder aIndexBuilder : mIndexBuilders) {
            // Every builder reads the same list concurrently, so nothing may modify it until all
            // copy tasks have finished.
            mExecutionGroup.add(aIndexBuilder.copyData(theList));
		}

		// Make sure all data is copied before continuing
        mExecutionGroup.executeAndWait();

		// The list is cleared only after all copies complete, so it can be refilled by the caller.
		// The flush tasks queued below are left pending and are waited on by the next call or by
		// buildIndexData.
		theList.clear();

		// force each builder to flush their buffers to disk
		for (MultiIndexBuilder aIndexBuilder : mIndexBuilders) {
            mExecutionGroup.add(aIndexBuilder.flushData());
		}
	}

	@Override
	protected void buildIndexData() throws IndexException {
		try {
			// Pushes the last, partly filled buffer through the builders; its pending flush tasks
			// are waited on next.
			flushBuilders();

            // Make sure all data has been copied
            mExecutionGroup.executeAndWait();

            long aTripleCount = getTripleCount();
			// Each builder reports progress over every triple, e.g. 3 builders and 1,000,000
			// triples give a maximum of 3,000,000.
			long aProgressLength = mIndexBuilders.length * aTripleCount;

			ProgressMonitor aProgressMonitor = ProgressMonitor.builder("Creating index")
					.maxProgress(aProgressLength)
					.output((OutputStream) IndexOptions.bulkOutput(mOptions).orNull())
					.messageFormatter(ProgressMonitor.tpsFormatter(aTripleCount))
					.build();

			for (MultiIndexBuilder aIndexBuilder : mIndexBuilders) {
                mExecutionGroup.add(aIndexBuilder.buildAll(aProgressMonitor));
			}

            // Make sure everything is finished before continuing
            mExecutionGroup.executeAndWait();

            aProgressMonitor.stop();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
	}

	/**
	 * A container for the different types of builders that are required to construct the indexes.
	 */
	private class MultiIndexBuilder {

		/**
		 * A builder for the ternary index
		 */
		private UnsortedBPlusTreeBuilder<Quad> mTernaryBuilder;

		/**
		 * The order which the ternary index is built on
		 */
		private final IndexOrder mTernaryOrder;

		/**
		 * The order that the bindex is built on
		 */
		private final IndexOrder mBinaryOrder;

		/**
		 * The order that the unindex is built on
		 */
		private final IndexOrder mUnaryOrder;

		/**
		 * The order that the context index is built on
		 */
		private final IndexOrder mContextOrder;

		/**
		 * The bindex and unindex builder: there is only one because both indexes can be updated at the same time
		 */
		private CountIndexBuilder mBindexUnindexBuilder;

		private MultiIndexBuilder(IndexOrder theTernaryOrder) throws IOException {
			this(theTernaryOrder, null, null, null);
		}

		private MultiIndexBuilder(IndexOrder theTernaryOrder, IndexOrder theBindexOrder)
				throws IOException {
			this(theTernaryOrder, theBindexOrder, null, null);
		}

		private MultiIndexBuilder(IndexOrder theTernaryOrder, IndexOrder theBindexOrder,
		                          IndexOrder theUnindexOrder) throws IOException {
			this(theTernaryOrder, theBindexOrder, theUnindexOrder, null);
		}

		private MultiIndexBuilder(IndexOrder theTernaryOrder, IndexOrder theBindexOrder,
                                  IndexOrder theUnindexOrder, IndexOrder theCindexOrder)
				throws IOException {
			mTernaryOrder = theTernaryOrder;
			mBinaryOrder = theBindexOrder;
			mUnaryOrder = theUnindexOrder;
			mContextOrder = theCindexOrder;

			PageManager thePages = mForest.getPages();
			PageManager theKeys = mForest.getKeys();

            // A null binary order means a ternary-only builder; the null count builder is also
            // passed as the tree listener.
            if (mBinaryOrder == null) {
                mBindexUnindexBuilder = null;
            }
            else {
                mBindexUnindexBuilder = CountIndexBuilder.create(mOptions, mDirectory, thePages, theKeys, theBindexOrder, theUnindexOrder, theCindexOrder);
			}


            // The count builder listens to the ternary builder, so the binary, unary and context
            // indexes are derived from the same quads.
            mTernaryBuilder = DiskIndexUtils.treeBuilder(theKeys, theTernaryOrder)
                    .options(mOptions)
                    .directory(mDirectory)
                    .pages(thePages)
                    .listener(mBindexUnindexBuilder)
                    .createUnsorted();
		}

        Callable<Void> copyData(BufferList<Quad> theBuffer) {
            return new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    mTernaryBuilder.add(theBuffer);
                    return null;
                }
            };
        }

        Callable<Void> flushData() {
            return new Callable<Void>() {
                @Override
                public Void call() throws IOException {
                    mTernaryBuilder.flush();
                    return null;
                }
            };
        }

		Callable<Void> buildAll(final ProgressMonitor theMonitor) {
			return new Callable<Void>() {
				public Void call() throws IOException {
					try {
					// Writes any data still buffered before the tree is built.
					mTernaryBuilder.flush();
					mTernaryBuilder.setProgressMonitor(theMonitor);

					mIndexDataBuilder.ternary(mTernaryOrder, mTernaryBuilder.build());

					// only build these indexes if they are supported
                    IndexStrategy aStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);
                    // Unary and context orders are only ever passed together with a binary order,
                    // so the count builder is non-null inside these branches.
                    if (mBinaryOrder != null) {
                        if (aStrategy.contains(mBinaryOrder)) {
                            mIndexDataBuilder.binary(mBinaryOrder, mBindexUnindexBuilder.buildBindex());
                        }
                        // The context-last variant reuses the same count builder and is built only
                        // if the strategy asks for it.
                        if (aStrategy.contains(mBinaryOrder.flipContext())) {
                            mIndexDataBuilder.binary(mBinaryOrder.flipContext(), mBindexUnindexBuilder.buildContextLastBindex());
                        }
                    }
                    if (mUnaryOrder != null) {
                        if (aStrategy.contains(mUnaryOrder)) {
                            mIndexDataBuilder.unary(mUnaryOrder, mBindexUnindexBuilder.buildUnindex());
                        }
                        if (aStrategy.contains(mUnaryOrder.flipContext())) {
                            mIndexDataBuilder.unary(mUnaryOrder.flipContext(), mBindexUnindexBuilder.buildContextLastUnindex());
                        }
                    }
                    if (mContextOrder != null && aStrategy.contains(IndexOrder.C)) {
                        mIndexDataBuilder.context(mBindexUnindexBuilder.buildCindex());
                    }

					}
					finally {
					// References are dropped after building, so a MultiIndexBuilder is single-use;
					// copyData, flushData or buildAll afterwards would fail on the null builder.
					mTernaryBuilder.close();
					mTernaryBuilder = null;
					mBindexUnindexBuilder = null;
					}

					return null;
				}
			};
		}
	}
}
