/*
 * A bulk loader that reuses the tree-building routines inherited from SequentialDiskIndexLoader
 * but runs them as parallel tasks. buildAllTrees registers one callable per group of orders in an
 * execution group on the shared executor. MultiTreeBuilder handles a triple order with its prefix
 * count orders, and SingleTernaryIndexBuilder handles a single quad order. Both callable kinds are
 * inner classes that call back into the outer loader's buildTrees or buildTernaryTree. Because
 * every task receives the same two page managers and the same progress monitor, those objects are
 * used from several threads at once.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * <p>IndexLoader that builds the trees of all index orders concurrently, waiting until all of them are done.</p>
 *
 */
final class DelayedConcurrentDiskIndexLoader extends SequentialDiskIndexLoader implements IndexBulkLoader {

	/**
	 * Adds no state of its own and only forwards its arguments to the sequential loader. Only the
	 * scheduling in buildAllTrees differs.
	 */
	@Inject
	DelayedConcurrentDiskIndexLoader(@Disk final SelectivityStatistics.Factory theStatsFactory, final DiskFile.Factory theFileFactory, @Assisted final Metadata theOptions) throws IOException {
		super(theStatsFactory, theFileFactory, theOptions);
	}

	/**
	 * All callables run at once on DrasatorExecutor, and this returns only after every one has
	 * finished. Any failure surfaces as an IndexException. Each triple order is grouped with its
	 * own binary and unary prefixes. IndexOrder.C appears only in the SPO group, so the context
	 * count is built once. The background orders have no unary order, and each quad order gets its
	 * own ternary builder.
	 */
	@Override
	protected void buildAllTrees(final PageManager thePages,
								 final PageManager theKeys,
								 final ProgressMonitor progressMonitor) throws IOException, IndexException {

		try {
			// Twelve callables are registered, six MultiTreeBuilder groups and six
			// SingleTernaryIndexBuilder tasks, and all of them receive thePages and theKeys.
			ExecutionGroup.concurrent(DrasatorExecutor.get())
						  .add(new MultiTreeBuilder(thePages, theKeys, IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C, progressMonitor))
						  .add(new MultiTreeBuilder(thePages, theKeys, IndexOrder.POS, IndexOrder.PO, IndexOrder.P, progressMonitor))
						  .add(new MultiTreeBuilder(thePages, theKeys, IndexOrder.OSP, IndexOrder.OS, IndexOrder.O, progressMonitor))
						  // background order indexes
						  .add(new MultiTreeBuilder(thePages, theKeys, IndexOrder.PSO, IndexOrder.PS, progressMonitor))
						  .add(new MultiTreeBuilder(thePages, theKeys, IndexOrder.SOP, IndexOrder.SO, progressMonitor))
						  .add(new MultiTreeBuilder(thePages, theKeys, IndexOrder.OPS, IndexOrder.OP, progressMonitor))
						  // ternary quad indexes
			              .add(new SingleTernaryIndexBuilder(thePages, theKeys, IndexOrder.SPOC, progressMonitor))
			              .add(new SingleTernaryIndexBuilder(thePages, theKeys, IndexOrder.SOPC, progressMonitor))
			              .add(new SingleTernaryIndexBuilder(thePages, theKeys, IndexOrder.PSOC, progressMonitor))
			              .add(new SingleTernaryIndexBuilder(thePages, theKeys, IndexOrder.POSC, progressMonitor))
			              .add(new SingleTernaryIndexBuilder(thePages, theKeys, IndexOrder.OSPC, progressMonitor))
			              .add(new SingleTernaryIndexBuilder(thePages, theKeys, IndexOrder.OPSC, progressMonitor))

						  .executeAndWait();
		} catch (Exception ex) {
			// Catching Exception means an IOException thrown by the group is also wrapped here. It
			// never propagates under the IOException that the signature declares.
			throw new IndexException(ex);
		}
	}

	/**
	 * Callable to build all indexes of a single order (except context last)
	 *
	 */
	private class MultiTreeBuilder implements Callable<Void> {

		/**
		 * These fields are copied unchanged into the outer buildTrees call.
		 */
		private final PageManager pages;
		private final PageManager keys;
		private final IndexOrder triOrder;
		private final IndexOrder biOrder;
		/**
		 * The unary order is null for the three background groups.
		 */
		private final IndexOrder uniOrder;
		/**
		 * The context order is null for every group except SPO.
		 */
		private final IndexOrder cOrder;

		private final ProgressMonitor progressMonitor;

		/**
		 * Used for the background orders PSO, SOP and OPS, which have only a binary prefix.
		 */
		private MultiTreeBuilder(final PageManager thePages, final PageManager theKeys, final IndexOrder theTriOrder, final IndexOrder theBiOrder, final ProgressMonitor thePm) {
			this(thePages, theKeys, theTriOrder, theBiOrder, null, null, thePm);
		}

		/**
		 * Used for POS and OSP, which carry a unary order but no context order.
		 */
		private MultiTreeBuilder(final PageManager thePages, final PageManager theKeys, final IndexOrder theTriOrder, final IndexOrder theBiOrder, final IndexOrder theUniOrder, final ProgressMonitor thePm) {
			this(thePages, theKeys, theTriOrder, theBiOrder, theUniOrder, null, thePm);
		}

		/**
		 * The full form is reached directly only by the SPO group. The shorter constructors
		 * delegate here with nulls filled in.
		 */
		private MultiTreeBuilder(final PageManager thePages, final PageManager theKeys, final IndexOrder theTriOrder, final IndexOrder theBiOrder, final IndexOrder theUniOrder, final IndexOrder theContextOrder, final ProgressMonitor thePm) {
			this.pages = thePages;
			this.keys = theKeys;
			this.triOrder = theTriOrder;
			this.biOrder = theBiOrder;
			this.uniOrder = theUniOrder;
			this.cOrder = theContextOrder;
			this.progressMonitor = thePm;
		}

		@Override
		public Void call() throws Exception {
			// Runs on an executor thread but calls the outer instance's inherited method, so that
			// method must tolerate concurrent calls with shared page managers.
			DelayedConcurrentDiskIndexLoader.this.buildTrees(this.pages, this.keys, this.triOrder, this.biOrder, this.uniOrder, this.cOrder, this.progressMonitor);

			// Callable<Void> has no value to return; only completion or an exception matters to
			// the group.
			return null;
		}
	}

	/**
	 * Builds a single n-ary index
	 *
	 */
	private abstract class SingleNaryIndexBuilder implements Callable<Void> {

		/**
		 * Held as protected fields so that concrete subclasses can pass them to the outer loader.
		 */
		protected final PageManager mPages;
		protected final PageManager mKeys;
		protected final IndexOrder mOrder;
		protected final ProgressMonitor mProgressMonitor;

		private SingleNaryIndexBuilder(final PageManager thePages, final PageManager theKeys, final IndexOrder theOrder, final ProgressMonitor thePm) {
			this.mPages = thePages;
			this.mKeys = theKeys;
			this.mOrder = theOrder;
			this.mProgressMonitor = thePm;
		}
	}

	/**
	 * Ternary index builder
	 *
	 */
	private class SingleTernaryIndexBuilder extends SingleNaryIndexBuilder {

		/**
		 * Each quad order gets its own instance, so each ternary tree is built on its own task.
		 */
		private SingleTernaryIndexBuilder(final PageManager thePages, final PageManager theKeys, final IndexOrder theOrder, final ProgressMonitor thePm) {
			super(thePages, theKeys, theOrder, thePm);
		}

		@Override
		public Void call() throws Exception {
			// Only the last argument is fixed to null. The order, managers and monitor come from
			// the constructor.
			DelayedConcurrentDiskIndexLoader.this.buildTernaryTree(this.mPages, this.mKeys, this.mOrder, this.mProgressMonitor, null);

			return null;
		}
	}
}
