/*
 * Sorts solutions on disk inside a fresh temporary directory holding a B+ tree, whose pages and
 * keys files are opened through two page managers. The static builder method picks one of two
 * builders: one streams every solution into a sorted insert updater and finishes it on build, the
 * other buffers solutions in a TreeMap-backed sequence and merges each batch into the tree,
 * summing multiplicities of matching keys. Both builders create the directory and tree lazily on
 * the first add, fix the solution width from that first solution, and on build hand directory,
 * closer and tree to the sequence. From then on the sequence owns them and deletes the directory
 * on close; before build, closing the builder releases them instead.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.collect.PartitionedSkippingIterable;
import com.selrobex.common.collect.SkippingIteration;
import com.selrobex.common.collect.SkippingIterations;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaters;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.index.SolutionCompressor;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * <p>
 * A temporary disk backed solution sequence.
 * </p>
 *
 */
public final class SortedDiskSolutionSequence implements SolutionSequence.SortedSolutionSequence {
	/**
	 * The directory in which the tree is located
	 */

	private final File mDir;

	/**
	 * Holds the page managers registered by the builder (and, for the duplicate-merging builder,
	 * the tree itself); closed before the tree is disposed.
	 */
	private final CloseableCloser mCloser;

	/**
	 * Keys are ordered by the comparator the builder was given, which also decides equality for
	 * contains.
	 */
	private final BPlusTree<Solution> mTree;

	/**
	 * For the plain builder this is the number of add calls; for the duplicate-merging builder it
	 * is the tree's entry count after merging.
	 */
	private long mSize;

	public SortedDiskSolutionSequence(final File theDir, final CloseableCloser theCloser, final BPlusTree<Solution> theTree, final long theSize) {
		mDir = theDir;
		mCloser = theCloser;
		mTree = theTree;
		mSize = theSize;
	}

	@Override
	public boolean contains(final Solution theSolution) throws OperatorException {
		// Lookup goes through the tree, so a match is any stored key the comparator reports as
		// equal.
		return mTree.contains(theSolution);
	}

	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	@Override
	public long size() {
		return mSize;
	}

	@Override
	public void close() throws OperatorException {

		try {
			// The closer runs first, then the tree is disposed; the finally block removes the
			// directory even when either step throws.
			mCloser.close();
			mTree.dispose();
		}
		catch (Exception e) {
			// An OperatorException is rethrown unchanged; any other exception is wrapped.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
		finally {
			FileUtil.deltree(mDir);
		}
	}

	@Override
	public SkippingIteration<Solution, OperatorException> iteration() throws OperatorException {
		// Relies on the tree also being a PartitionedSkippingIterable; its iterator is adapted
		// into a skipping iteration in key order.
		return SkippingIterations.fromIterator(((PartitionedSkippingIterable) mTree).iterator());
	}

	/**
	 * Create a builder which will sort the provided solutions
	 *
	 * @param theSolutionComparator
	 * 		the comparator to use to sort the solutions
	 * @param theHasDuplicates
	 * 		whether or not the rows will contain duplicates. If {@code true}, the builder
	 *        will merge duplicates, otherwise the builder will not merge duplicates.
	 *
	 * @return a builder
	 */
	public static SolutionSequence.SortedBuilder builder(final Comparator<Solution> theSolutionComparator, boolean theHasDuplicates) {
		// True selects the builder that buffers and merges equal solutions; false selects the one
		// that inserts each solution directly.
		if (theHasDuplicates) {
			return new SortedWithDuplicatesDiskSolutionSequenceBuilder(theSolutionComparator);
		}
		else {
			return new SortedDiskSolutionSequenceBuilder(theSolutionComparator);
		}
	}

	/**
	 * <p>
	 * A builder which constructs the solutions in a file backed offline b+ tree.
	 * </p>
	 *
	 */
	static final class SortedDiskSolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

		/**
		 * Parent directory under which init creates the uniquely named working directory.
		 */
		private final File mRoot;

		/**
		 * Null until the first add calls init; build and close use null here to detect that
		 * nothing was added.
		 */
		private BPlusTree<Solution> mTree;

		private IndexUpdater<Solution> mBuilder;

		private File mDir;

		private final CloseableCloser mCloser;

		/**
		 * Width taken from the first added solution; every later solution must match it.
		 */
		private int mSolnSize;

		private long mSize;

		private final Comparator<Solution> mComparator;
		/**
		 * Set by build so that close leaves the resources alone once a sequence owns them.
		 */
		private boolean mWasBuilt = false;

		/**
		 * Create a new builder
		 *
		 * @param theSolutionComparator
		 * 		the comparator to sort the solutions
		 */
		public SortedDiskSolutionSequenceBuilder(final Comparator<Solution> theSolutionComparator) {
			// Defaults the root to the JVM's temporary directory from the java.io.tmpdir property.
			this(theSolutionComparator, new File(System.getProperty("java.io.tmpdir")));
		}

		/**
		 * Create a new builder
		 *
		 * @param theSolutionComparator
		 * 		the comparator to sort the solutions
		 */
		public SortedDiskSolutionSequenceBuilder(final Comparator<Solution> theSolutionComparator, final File theRoot) {
			mComparator = theSolutionComparator;
			mRoot = theRoot;
			mCloser = CloseableCloser.create();
		}

		/**
		 * Must run after mSolnSize is set, because the compressor is sized to that width. Each
		 * page manager is given a file size of 250L << 20, that is 262,144,000 bytes; the pages
		 * file is single-page and the keys file multi-page, and the tree receives two fresh key
		 * pages.
		 */
		private void init() throws OperatorException {
			try {
				mDir = createTempDir(mRoot);
				final DiskDirectory aDirectory = new DiskDirectory(mDir, new ChannelFile.Factory());

				final PageManager PAGES = new PageManagerBuilder().fileName("pages")
				                                                  .fileSize(250L << 20)
				                                                  .pageSize(DiskOptions.PAGESIZE.getDefaultValue())
				                                                  .singlePage()
				                                                  .build(aDirectory);
				mCloser.register(PAGES);

				final PageManager KEYS = new PageManagerBuilder().fileName("keys")
				                                                 .fileSize(250L << 20)
				                                                 .pageSize(DiskOptions.PAGESIZE.getDefaultValue())
				                                                 .multiPage()
				                                                 .build(aDirectory);
				mCloser.register(KEYS);

				final SolutionCompressor aCompressor = new SolutionCompressor(mSolnSize);
				mTree = BPlusTreeFactory.factory()
				                        .comparator(mComparator)
				                        .compressor(aCompressor)
				                        .pages(PAGES)
				                        .keys(KEYS.newPage(), KEYS.newPage())
				                        .buildNew();
				// The updater is opened for insertion with SORT set to true, and build finishes
				// it.
				mBuilder = mTree.update(IndexUpdateOptions.insert().set(IndexUpdateOptions.SORT, true));
			}
			catch (IOException e) {
				// Closes whatever page managers were already registered, ignoring errors from that
				// cleanup so the original IOException is the one reported.
				try {mCloser.close();} catch (Exception e2) {}

				throw new OperatorException(e);
			}
		}

		/**
		 * The first call records the width and creates the on-disk structures; later calls with a
		 * different width throw IllegalArgumentException.
		 */
		public boolean add(final Solution theSolution) throws OperatorException {
			if (mBuilder == null) {
				mSolnSize = theSolution.size();
				init();
			}
			else if (mSolnSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot persist solutions of different widths");
			}
			mSize++;
			try {
				mBuilder.value(theSolution);
				return true;
			}
			catch (IndexException e) {
				throw new OperatorException(e);
			}
		}

		@Override
		public SortedSolutionSequence build() throws OperatorException {
			// Only one build is allowed; the flag is set before finishing so a successful build
			// transfers ownership.
			Preconditions.checkState(!mWasBuilt, "Cannot build a disk sequence multiple times");
			mWasBuilt = true;
			if (mBuilder == null) {
				// Nothing was added, so no directory or tree exists and an in-memory empty
				// sequence is returned.
				return SolutionSequences.emptySorted();
			}

			try {
				mBuilder.finish();
				return new SortedDiskSolutionSequence(mDir, mCloser, mTree, mSize);
			}
			catch (IndexException e) {
				// On failure the flag is cleared so a later close still releases the files and
				// deletes the directory.
				mWasBuilt = false;
				throw new OperatorException(e);
			}
		}

		@Override
		public void close() throws OperatorException {
			// handle early termination of iteration, but only if we haven't already been built
			if (!mWasBuilt && mBuilder != null) {
				try {
					mCloser.close();
				}
				catch (Exception e) {
					throw new OperatorException(e);
				}
				finally {
					// Deletes the working directory even when closing the page managers throws.
					FileUtil.deltree(mDir);
				}
			}
		}
	}

	/**
	 * <p>
	 * A builder which constructs the solutions in a file backed offline b+ tree.
	 * </p>
	 *
	 */
	static final class SortedWithDuplicatesDiskSolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

		private final File mRoot;

		private BPlusTree<Solution> mTree;

		private File mDir;

		private final CloseableCloser mCloser;

		private int mSolnSize;

		private final Comparator<Solution> mComparator;
		private boolean mWasBuilt = false;

		/**
		 * In-memory buffer of pending solutions; it is emptied into the tree by insertSequence and
		 * then replaced by a new buffer.
		 */
		private OrderedConcatMutableSolutionSequence mSequence;

		/**
		 * Create a new builder
		 *
		 * @param theSolutionComparator
		 * 		the comparator to sort the solutions
		 */
		public SortedWithDuplicatesDiskSolutionSequenceBuilder(final Comparator<Solution> theSolutionComparator) {
			this(theSolutionComparator, new File(System.getProperty("java.io.tmpdir")));
		}

		/**
		 * Create a new builder
		 *
		 * @param theSolutionComparator
		 * 		the comparator to sort the solutions
		 */
		public SortedWithDuplicatesDiskSolutionSequenceBuilder(final Comparator<Solution> theSolutionComparator, final File theRoot) {
			mComparator = theSolutionComparator;
			mRoot = theRoot;
			mCloser = CloseableCloser.create();
		}

		private void init() throws OperatorException {
			try {
				mDir = createTempDir(mRoot);
				final DiskDirectory aDirectory = new DiskDirectory(mDir, new ChannelFile.Factory());

				final PageManager PAGES = new PageManagerBuilder().fileName("pages")
				                                                  .fileSize(250L << 20)
				                                                  .pageSize(DiskOptions.PAGESIZE.getDefaultValue())
				                                                  .singlePage()
				                                                  .build(aDirectory);
				mCloser.register(PAGES);

				final PageManager KEYS = new PageManagerBuilder().fileName("keys")
				                                                 .fileSize(250L << 20)
				                                                 .pageSize(DiskOptions.PAGESIZE.getDefaultValue())
				                                                 .multiPage()
				                                                 .build(aDirectory);
				mCloser.register(KEYS);

				mTree = BPlusTreeFactory.factory()
				                        .comparator(mComparator)
				                        .compressor(new SolutionCompressor(mSolnSize))
				                        .pages(PAGES)
				                        .keys(KEYS.newPage(), KEYS.newPage())
				                        .buildNew();
				// Registering the tree means closing the closer also closes it, whether the
				// builder or the built sequence does so.
				mCloser.register(mTree);
				mSequence = new OrderedConcatMutableSolutionSequence(mComparator);
			}
			catch (Exception e) {
				try {mCloser.close();} catch (Exception e2) {}

				throw new OperatorException(e);
			}
		}

		/**
		 * The width rule matches the other builder; the return value is the buffer's add result,
		 * not a tree result.
		 */
		public boolean add(final Solution theSolution) throws OperatorException {
			if (mTree == null) {
				mSolnSize = theSolution.size();
				init();
			}
			else if (mSolnSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot persist solutions of different widths");
			}

			try {
				final boolean aResult = mSequence.add(theSolution);
				// Flushes once the buffer holds more than 10000 entries, i.e. on reaching 10001.
				if (mSequence.size() > 10000) {
					insertSequence();
				}
				return aResult;
			}
			catch (Exception e) {
				throw new OperatorException(e);
			}
		}

		/**
		 * Merges the buffer into the tree: the field is reassigned to the tree's copy, updated
		 * with a function that adds multiplicities for matching keys, and persisted. If existing
		 * multiplicity is 3 and the incoming one is 2, the stored solution ends with 5. The
		 * iteration is closed in every case, but the buffer is replaced only after success, so on
		 * failure the pending solutions stay buffered.
		 */
		private void insertSequence() throws OperatorException {
			final Iteration<Solution, OperatorException> aIteration = mSequence.iteration();
			try {
				mTree = mTree.copy();

				final IndexUpdateFunction<Solution> aFunc = new IndexUpdateFunction<Solution>() {
					@Override
					public Solution apply(final Solution theOldCount, final Solution theNewCount) {
						// A null old value means the key is not yet in the tree, so the incoming
						// solution is stored as is.
						if (theOldCount == null) {
							return theNewCount;
						}

						// Updates the stored solution in place and returns that same object.
						theOldCount.setMultiplicity(theOldCount.getMultiplicity() + theNewCount.getMultiplicity());
						return theOldCount;
					}
				};
				IndexUpdaters.update(mTree.update(IndexUpdateOptions.create(aFunc)), Iterations.toIterator(aIteration));
				mTree.persist();
			}
			catch (IndexException e) {
				throw new OperatorException(e);
			}
			finally {
				aIteration.close();
			}

			mSequence = new OrderedConcatMutableSolutionSequence(mComparator);
		}

		/**
		 * Backs the buffer with a TreeMap ordered by the same comparator as the tree, so solutions
		 * that compare equal map to the same key.
		 */
		static final class OrderedConcatMutableSolutionSequence extends AbstractConcatMutableSolutionSequence {

			public OrderedConcatMutableSolutionSequence(final Comparator<Solution> theComparator) {
				super(new TreeMap<Solution, Solution>(theComparator));
			}
		}

		@Override
		public SortedSolutionSequence build() throws OperatorException {
			Preconditions.checkState(!mWasBuilt, "Cannot build a disk sequence multiple times");
			mWasBuilt = true;

			// nothing was added, so there is no tree and no pending sequence to flush
			if (mTree != null) {
				try {
					insertSequence();
				}
				catch (OperatorException e) {
					// Clears the flag on failure so close can still release the tree and delete
					// the directory.
					mWasBuilt = false;
					throw e;
				}
			}

			if (mTree == null || mTree.size() == 0) {
				return SolutionSequences.emptySorted();
			}

			// Size comes from the tree, so it counts distinct keys after merging rather than add
			// calls.
			return new SortedDiskSolutionSequence(mDir, mCloser, mTree, mTree.size());
		}

		@Override
		public void close() throws OperatorException {
			// handle early termination of iteration, but only if we haven't already been built
			if (!mWasBuilt && mTree != null) {
				try {
					mCloser.close();
				}
				catch (Exception e) {
					// An OperatorException is rethrown unchanged; any other exception is wrapped.
					Throwables.propagateIfInstanceOf(e, OperatorException.class);
					throw new OperatorException(e);
				}
				finally {
					FileUtil.deltree(mDir);
				}
			}
		}
	}

	/**
	 * Upper bound on candidate names tried by both createTempDir and createTempFile.
	 */
	private static final int TEMP_DIR_ATTEMPTS = 10000;

	/**
	 * Create a new, uniquely named temporary directory.
	 *
	 * @param theRootDir
	 * 		the directory in which the temporary directory should be created, must exist
	 *
	 * @return the created directory
	 */
	public static File createTempDir(final File theRootDir) {
		// Tries names sd<millis>-0, sd<millis>-1 and so on under the root, returning the first
		// directory mkdir actually creates. mkdir also fails when the root does not exist, so a
		// missing root uses up all 10000 attempts and ends in IllegalStateException.
		File baseDir = theRootDir;
		String baseName = "sd" + System.currentTimeMillis() + "-";

		for(int counter = 0; counter < TEMP_DIR_ATTEMPTS; ++counter) {
			File tempDir = new File(baseDir, baseName + counter);
			if(tempDir.mkdir()) {
				return tempDir;
			}
		}

		throw new IllegalStateException("Failed to create directory within "
		                                + TEMP_DIR_ATTEMPTS
		                                + " attempts (tried "
		                                + baseName + '0' + " to "
		                                + baseName + (TEMP_DIR_ATTEMPTS - 1)
		                                + ')');
	}

	/**
	 * Uses the same naming scheme but only checks that the path does not exist; nothing is created
	 * on disk.
	 */
	static File createTempFile(final File theRootDir) {
		File baseDir = theRootDir;
		String baseName = "sd" + System.currentTimeMillis() + "-";

		for(int counter = 0; counter < TEMP_DIR_ATTEMPTS; ++counter) {
			File tempDir = new File(baseDir, baseName + counter);
			if(!tempDir.exists()) {
				return tempDir;
			}
		}

		throw new IllegalStateException("Failed to create directory within "
		                                + TEMP_DIR_ATTEMPTS
		                                + " attempts (tried "
		                                + baseName + '0' + " to "
		                                + baseName + (TEMP_DIR_ATTEMPTS - 1)
		                                + ')');
	}

}
