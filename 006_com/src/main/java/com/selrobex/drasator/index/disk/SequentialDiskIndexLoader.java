package com.selrobex.drasator.index.disk;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.AddListener;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.impl.DiskBuffer;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

/**
 * Indexes will be generated sequentially.
 */
class SequentialDiskIndexLoader extends AbstractDiskIndexLoader implements IndexBulkLoader {

	/**
	 * The quads to be indexed
	 */
	private final DiskBuffer<Quad> mQuads;

	/**
	 * Create a new {@link SequentialDiskIndexLoader}.
	 * 
	 * @param theStatsFactory the statistics factory to use
	 * @param theFileFactory the file factory to use
	 * @param theOptions the options to use
	 * 
	 * @throws IOException on error
	 */
	@Inject
	SequentialDiskIndexLoader(@Disk final SelectivityStatistics.Factory theStatsFactory, final DiskFile.Factory theFileFactory, @Assisted Metadata theOptions) throws IOException {
		super(theStatsFactory, theFileFactory, theOptions);

		// All quads are kept unsorted in one disk buffer, and each ternary tree is built from a
		// separate pass over it.
		mQuads = new DiskBuffer<Quad>(mOptions, mDirectory, QuadCompressors.unsorted(IndexOrder.SPO));
	}

	/**
	 * Synchronized so that concurrent adds append to the shared buffer one at a time.
	 */
	@Override
	protected synchronized void _add(final Quad theQuad) throws IOException {

		mQuads.add(theQuad);
	}

	@Override
	protected void buildIndexData() throws IOException, IndexException {

		// The pages file is single-page and cleared, so any earlier contents in the directory are
		// discarded. Only this file honours the mmap option.
		final PageManager aPages = new PageManagerBuilder().fileName(DiskOptions.pagesFilename(mOptions))
									  .memMapPages(DiskOptions.mmapPages(mOptions))
									  .fileSize(DiskOptions.fileSize(mOptions))
									  .pageSize(DiskOptions.pageSize(mOptions))
									  .singlePage()
									  .clear()
									  .build(mDirectory);

		final PageManager aKeys = new PageManagerBuilder().fileName(DiskOptions.keysFilename(mOptions))
									  .fileSize(DiskOptions.fileSize(mOptions))
									  .pageSize(DiskOptions.pageSize(mOptions))
									  .multiPage()
									  .clear()
									  .build(mDirectory);

		// Key pages are reserved before any tree writes keys into this file.
		DiskIndexUtils.reserveKeyPages(aKeys);

		// Up to twelve ternary trees are each built from one full pass over the quads. For
		// example, 1,000 triples gives a progress length of 12,000.
		long aProgressLength = 12L * getTripleCount();

		ProgressMonitor aProgressMonitor = ProgressMonitor.create("Creating index", aProgressLength, IndexOptions.bulkOutput(mOptions));

		try {
			buildAllTrees(aPages, aKeys, aProgressMonitor);

			aProgressMonitor.stop();
		}
		finally {
			// The buffer is closed only after the last tree or a failed build, because every tree iterates it again.
			mQuads.close();
		}
	}

	/**
	 * The first six calls each build a ternary tree together with its count indexes. Only the SPO
	 * set also collects the context index C.
	 */
	protected void buildAllTrees(PageManager thePages, PageManager theKeys, ProgressMonitor theMonitor) throws IOException, IndexException {

		//build all indices

		 //first do the SPOC set
		buildTrees(thePages, theKeys, IndexOrder.SPO, IndexOrder.SP, IndexOrder.S, IndexOrder.C, theMonitor);
		
		//the POSC set
		buildTrees(thePages, theKeys, IndexOrder.POS, IndexOrder.PO, IndexOrder.P, theMonitor);

		//the OSPC set
		buildTrees(thePages, theKeys, IndexOrder.OSP, IndexOrder.OS, IndexOrder.O, theMonitor);

		//the PSOC set
		buildTrees(thePages, theKeys, IndexOrder.PSO, IndexOrder.PS, theMonitor);

		//the SOPC set
		buildTrees(thePages, theKeys, IndexOrder.SOP, IndexOrder.SO, theMonitor);

		//the OPSC set
		buildTrees(thePages, theKeys, IndexOrder.OPS, IndexOrder.OP, theMonitor);

		//now the ternary trees
		buildTernaryTree(thePages, theKeys, IndexOrder.SPOC, theMonitor, null);
		// The context-keyed ternary trees are built with no listener, so they produce no count
		// indexes.
		buildTernaryTree(thePages, theKeys, IndexOrder.SOPC, theMonitor, null);
		buildTernaryTree(thePages, theKeys, IndexOrder.PSOC, theMonitor, null);
		buildTernaryTree(thePages, theKeys, IndexOrder.POSC, theMonitor, null);
		buildTernaryTree(thePages, theKeys, IndexOrder.OSPC, theMonitor, null);
		buildTernaryTree(thePages, theKeys, IndexOrder.OPSC, theMonitor, null);
	}

	/**
	 * Build the binary indices, but no unaries.
	 *
	 * @param thePages
	 * @param theKeys
	 * @param theTernaryOrder
	 * @param theBindexOrder
	 * @param progressMonitor
	 * @throws IOException
	 */
	protected void buildTrees(PageManager thePages,
	                          PageManager theKeys,
	                          IndexOrder theTernaryOrder,
	                          IndexOrder theBindexOrder,
	                          ProgressMonitor progressMonitor)
		throws IOException {

		buildTrees(thePages, theKeys, theTernaryOrder, theBindexOrder, null, null, progressMonitor);
	}

	/**
	 * Build the tree data structures.
	 *
	 * @param thePages the pages
	 * @param theKeys  the keys
	 * @param theTernaryOrder the index order to use for the ternary index
	 * @param theBindexOrder the index order to use for the binary index
	 * @param theUnindexOrder the index order to use for the unary index, or <code>null</code> if no unary index should be generated
	 * @throws IOException on error
	 */
	protected void buildTrees(PageManager thePages,
	                          PageManager theKeys,
	                          IndexOrder theTernaryOrder,
	                          IndexOrder theBindexOrder,
	                          IndexOrder theUnindexOrder,
	                          ProgressMonitor progressMonitor)
		throws IOException {

		buildTrees(thePages, theKeys, theTernaryOrder, theBindexOrder, theUnindexOrder, null, progressMonitor);
	}

	/**
	 * Build the ternary index together with the binary, unary and context indices of the given orders that the
	 * index strategy contains.
	 *
	 * @param thePages
	 * @param theKeys
	 * @param theTernaryOrder
	 * @param theBindexOrder
	 * @param theUnindexOrder
	 * @param theContextOrder
	 * @param progressMonitor
	 * @throws IOException
	 */
	protected void buildTrees(PageManager thePages,
							  PageManager theKeys,
							  IndexOrder theTernaryOrder,
							  IndexOrder theBindexOrder,
							  IndexOrder theUnindexOrder,
							  IndexOrder theContextOrder,
							  ProgressMonitor progressMonitor)
		throws IOException {

		IndexStrategy aStrategy = mOptions.get(IndexOptions.INDEX_STRATEGY);

		// collects the count indices while the ternary tree is built
		CountIndexBuilder theBindexUnindexBuilder = CountIndexBuilder.create(mOptions,
		                                                                     mDirectory,
		                                                                     thePages,
		                                                                     theKeys,
		                                                                     theBindexOrder,
		                                                                     theUnindexOrder,
		                                                                     theContextOrder);

		// The count builder is the listener of the ternary pass, so it only sees quads if the
		// ternary order is in the strategy. Its build methods are called after this pass.
		buildTernaryTree(thePages, theKeys, theTernaryOrder, progressMonitor, theBindexUnindexBuilder);

		if (aStrategy.contains(theBindexOrder)) {
			mIndexDataBuilder.binary(theBindexOrder, theBindexUnindexBuilder.buildBindex());
		}

		// The context-last variants come from the same pass, so no extra scan of the quads is
		// needed.
		if (aStrategy.contains(theBindexOrder.flipContext())) {
			mIndexDataBuilder.binary(theBindexOrder.flipContext(), theBindexUnindexBuilder.buildContextLastBindex());
		}

		// A null unary order, as passed by the five-argument overload, skips both unary indexes.
		if (theUnindexOrder != null) {
			if (aStrategy.contains(theUnindexOrder)) {
				mIndexDataBuilder.unary(theUnindexOrder, theBindexUnindexBuilder.buildUnindex());
			}
			if (aStrategy.contains(theUnindexOrder.flipContext())) {
				mIndexDataBuilder.unary(theUnindexOrder.flipContext(), theBindexUnindexBuilder.buildContextLastUnindex());
			}
		}

		if (theContextOrder != null) {
			if (aStrategy.contains(theContextOrder)) {
				mIndexDataBuilder.context(theBindexUnindexBuilder.buildCindex());
			}
		}
	}

	protected void buildTernaryTree(PageManager thePages, PageManager theKeys, IndexOrder theOrder, ProgressMonitor progressMonitor, AddListener<Quad> mListener) throws IOException {

		// Only ternary orders are accepted, and the check runs only when assertions are enabled.
		assert theOrder.isTernary();

		// An order missing from the strategy is skipped without reading the buffer, so it adds no
		// progress and no tree.
		if (!mOptions.get(IndexOptions.INDEX_STRATEGY).contains(theOrder)) {
			return;
		}

		BPlusTreeBuilder<Quad> aTreeBuilder = DiskIndexUtils.<Quad>treeBuilder(theKeys, theOrder).options(mOptions)
							                               .directory(mDirectory)
							                               .pages(thePages)
							                               .monitor(progressMonitor)
				                          					.listener(mListener)
							                               .createUnsorted();

		// Every call reads the whole buffer from its start.
		for (Quad aQuad : mQuads) {
			aTreeBuilder.add(aQuad);
		}

		mIndexDataBuilder.ternary(theOrder, aTreeBuilder.build());
	}
}
