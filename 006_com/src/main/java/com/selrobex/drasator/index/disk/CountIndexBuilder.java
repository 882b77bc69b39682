/*
 * Receives quads as an index listener and passes each one to an IndexCounter, which turns them
 * into binary, unary and context count records for up to three TreeBuilder wrappers. Each wrapper
 * feeds every record into two B+ tree builders: one for the requested order and one for its
 * context-flipped order. For context counts, the second builder is a no-op. The static create
 * method decides from the index strategy which wrappers exist, and returns null when it would
 * build none. Both added and finish are forwarded to the counter. The build methods then read the
 * builders inside the wrappers directly.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.PageManager;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexCounter;
import com.selrobex.drasator.index.IndexCounters;
import com.selrobex.drasator.index.IndexListenerBase;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilderFactory;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CountIndexBuilder extends IndexListenerBase<Quad> {

	public static final Logger LOGGER = LoggerFactory.getLogger(CountIndexBuilder.class);

	/**
	 * Built once in the constructor from the binary order and the three wrappers. Every incoming
	 * quad and the final finish call go through it.
	 */
	private final IndexCounter mCounter;

	/**
	 * Each wrapper is null when create found neither its order nor that order's context-flipped
	 * form in the strategy. The matching build methods then fail their null check.
	 */
	private final TreeBuilder<BinaryCount> mBinaryBuilder;
	private final TreeBuilder<UnaryCount> mUnaryBuilder;
	private final TreeBuilder<ContextCount> mContextBuilder;

    /**
     * Wrapper around the tree builder to provide a context sort order version
     *
     */
	private static class TreeBuilder<T> extends IndexListenerBase<T> {

		/**
		 * Tree in the order requested from create, such as the binary order itself. The build
		 * methods without ContextLast read this builder.
		 */
		private final BPlusTreeBuilder<T> mBuilder;

		/**
		 * Tree in the context-flipped order. For context counts it is a no-op builder, so nothing
		 * is stored.
		 */
		private final BPlusTreeBuilder<T> mContextLastBuilder;

		public TreeBuilder(BPlusTreeBuilder<T> theBuilder, BPlusTreeBuilder<T> theContextLastBuilder) {
			mBuilder = theBuilder;
			mContextLastBuilder = theContextLastBuilder;
		}

		/**
		 * Every element goes to both builders in the same sequence, so the two trees receive
		 * identical contents. The IOException is wrapped unchecked because this override cannot
		 * declare a checked exception that the inherited method lacks.
		 */
		@Override
		public void added(T theElement) {
			try {
                mBuilder.add(theElement);
                mContextLastBuilder.add(theElement);
            }
			catch (IOException e) {
                throw new RuntimeException(e);
            }
		}
	}

	/**
	 * This builder writes data to the files in the order that the index is to write those files.  The actual physical
	 * ordering of the files is dependent on the underlying directory, but ensure that the correct data is written via
	 * our preferred access
	 */
	private static <T> BPlusTreeBuilder<T> treeBuilder(final Metadata theOptions,
														final Directory theDirectory,
														final PageManager thePageManager,
														final PageManager theKeys,
														final IndexOrder theOrder) throws IOException {

		// Both this method and create look the strategy up independently from the same options.
		final IndexStrategy aStrategy = theOptions.get(IndexOptions.INDEX_STRATEGY);

		// An order missing from the strategy gets a no-op builder rather than null. For example,
		// if the strategy holds SP but not its flipped form, the wrapper still forwards records to
		// the flipped builder, which stores nothing.
		if (!aStrategy.contains(theOrder)) {
			return IndexUtils.noopBuilder();
		}

		// The factory shares the key page manager and the data page manager. Only the unsorted
		// path below also receives the directory.
		final BPlusTreeBuilderFactory<T> aFactory = DiskIndexUtils.<T>treeBuilder(theKeys, theOrder).options(theOptions).pages(thePageManager);

		// like everything else...the last context index behaves more like a standard prefix index when bulk loading
		if (!theOrder.isContextFirst() && theOptions.is(IndexOptions.BULK_LOADER_NAMED_GRAPHS)) {
			return aFactory.directory(theDirectory).createUnsorted();
		}

		// Used for context-first orders, and for every order when named-graph bulk loading is off.
		return aFactory.createSorted();
	}

	/**
	 * Create a count index builder
	 * 
	 * @param theOpts
	 *            the index options
	 * @param theDirectory
	 *            the directory to use
	 * @return the count index builder, or null if no count index is to be built
	 */
	static CountIndexBuilder create(final Metadata theOpts,
									final Directory theDirectory,
									final PageManager thePageManager,
									final PageManager theKeys,
									final IndexOrder theBindexOrder,
									final IndexOrder theUnindexOrder,
									final IndexOrder theCindexOrder) throws IOException {
		final IndexStrategy aStrategy = theOpts.get(IndexOptions.INDEX_STRATEGY);
		TreeBuilder<BinaryCount> mBinaryBuilder = null;
		// A wrapper is created if either the order or its flip is in the strategy. The treeBuilder
		// call then supplies a no-op for whichever half is absent.
		if (theBindexOrder != null && (aStrategy.contains(theBindexOrder) || aStrategy.contains(theBindexOrder.flipContext()))) {
			final BPlusTreeBuilder<BinaryCount> aBinaryBuilder = treeBuilder(theOpts, theDirectory, thePageManager, theKeys, theBindexOrder);

            final IndexOrder aContextLastBinaryOrder = theBindexOrder.flipContext();
            final BPlusTreeBuilder<BinaryCount> aContextLastBinaryBuilder = treeBuilder(theOpts, theDirectory, thePageManager, theKeys, aContextLastBinaryOrder);

            mBinaryBuilder = new TreeBuilder<BinaryCount>(aBinaryBuilder, aContextLastBinaryBuilder);
		}

		TreeBuilder<UnaryCount> mUnaryBuilder = null;
		if (theUnindexOrder != null && (aStrategy.contains(theUnindexOrder) || aStrategy.contains(theUnindexOrder.flipContext()))) {
			final BPlusTreeBuilder<UnaryCount> aUnaryBuilder = treeBuilder(theOpts, theDirectory, thePageManager, theKeys, theUnindexOrder);

            final IndexOrder aContextLastUnaryOrder = theUnindexOrder.flipContext();
            final BPlusTreeBuilder<UnaryCount> aContextLastUnaryBuilder = treeBuilder(theOpts, theDirectory, thePageManager, theKeys, aContextLastUnaryOrder);

            mUnaryBuilder = new TreeBuilder<UnaryCount>(aUnaryBuilder, aContextLastUnaryBuilder);
		}

		TreeBuilder<ContextCount> mContextBuilder = null;
		// The context wrapper is gated on IndexOrder.C being in the strategy, not on
		// theCindexOrder itself. Its second builder is always a no-op, so only buildCindex has a
		// real tree.
		if (theCindexOrder != null && aStrategy.contains(IndexOrder.C)) {
			final BPlusTreeBuilder<ContextCount> aContextBuilder = treeBuilder(theOpts, theDirectory, thePageManager, theKeys, theCindexOrder);
            mContextBuilder = new TreeBuilder<ContextCount>(aContextBuilder, IndexUtils.<ContextCount>noopBuilder());
		}

		// Returning null means callers must check the result before registering it as a listener.
		if (mBinaryBuilder == null && mUnaryBuilder == null && mContextBuilder == null) {
			return null;
		}

		// Only the binary order reaches the constructor. It may be null here when only unary or
		// context counts are built.
		return new CountIndexBuilder(theBindexOrder, mBinaryBuilder, mUnaryBuilder, mContextBuilder);
	}

	/**
	 * Private constructor
	 * 
	 * Creates the count index builder.
	 */
	private CountIndexBuilder(final IndexOrder theOrder,
						final TreeBuilder<BinaryCount> theBinaryBuilder,
						final TreeBuilder<UnaryCount> theUnaryBuilder,
		
						final TreeBuilder<ContextCount> theContextBuilder) {

		mBinaryBuilder = theBinaryBuilder;
		mUnaryBuilder = theUnaryBuilder;
		mContextBuilder = theContextBuilder;
		
		
		
		// The counter is handed null for each wrapper that create did not build.
		mCounter = IndexCounters.create(theOrder, mBinaryBuilder, mUnaryBuilder, mContextBuilder);
	}

	@Override
	public void added(Quad theElement) {
		mCounter.added(theElement);
	}

	@Override
	public void finish() {
		mCounter.finish();
	}

	public BPlusTree<BinaryCount> buildBindex() throws IOException {
		// Throws NullPointerException with this message when create skipped the binary wrapper.
		Preconditions.checkNotNull(mBinaryBuilder, "This build was not configured to build binary index");
		// Calling build on a no-op builder still returns whatever that builder yields, so a
		// wrapper built only for the flipped order gives that result here.
		return mBinaryBuilder.mBuilder.build();
	}

	public BPlusTree<UnaryCount> buildUnindex() throws IOException {
		Preconditions.checkNotNull(mUnaryBuilder, "This build was not configured to build unary index");
		return mUnaryBuilder.mBuilder.build();
	}

	public BPlusTree<BinaryCount> buildContextLastBindex() throws IOException {
		Preconditions.checkNotNull(mBinaryBuilder, "This build was not configured to build binary index");
		return mBinaryBuilder.mContextLastBuilder.build();
	}

	public BPlusTree<UnaryCount> buildContextLastUnindex() throws IOException {
		Preconditions.checkNotNull(mUnaryBuilder, "This build was not configured to build context last unary index");
		return mUnaryBuilder.mContextLastBuilder.build();
	}

	/**
	 * There is no context-last variant for context counts, because that wrapper's second builder
	 * is a no-op.
	 */
	public BPlusTree<ContextCount> buildCindex() throws IOException {
		Preconditions.checkNotNull(mContextBuilder, "This build was not configured to build context index");
		return mContextBuilder.mBuilder.build();
	}
}
