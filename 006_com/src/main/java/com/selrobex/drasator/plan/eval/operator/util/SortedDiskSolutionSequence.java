package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.collect.SkippingIteration;
import com.selrobex.common.collect.SkippingIterations;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.AbstractIndexUpdateFunction;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilderFactory;
import com.selrobex.drasator.index.disk.btree.impl.UnsortedBPlusTreeBuilder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.index.SolutionCompressor;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.Files;

import info.aduna.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * <p>
 * Disk-base implementation of a SolutionSequence.
 * </p>
 */
public final class SortedDiskSolutionSequence implements SolutionSequence.SortedSolutionSequence {

	/**
	 * The directory containing all of the files, which we remove when this object is closed.
	 */
	private final File mDir;

	/**
	 * The container of all of the pieces
	 */
	private final CloseableCloser mCloser;

	/**
	 * the index for the tree
	 */
	private final BPlusTree<Solution> mTree;

	/**
	 * Count supplied by the builder; size and isEmpty read it instead of asking the tree.
	 */
	private long mSize;

	/**
	 * Takes ownership of the directory, the closer and the tree. Close releases all three, and the
	 * directory is deleted even if releasing fails.
	 */
	public SortedDiskSolutionSequence(File theDir, CloseableCloser theCloser, BPlusTree<Solution> theTree, long theSize) {
		mDir = theDir;
		mCloser = theCloser;
		mTree = theTree;
		mSize = theSize;
	}

	@Override
	public boolean contains(Solution theSolution) throws OperatorException {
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
			// The closer goes first and shuts the page managers and anything else registered. The
			// tree is disposed after it.
			mCloser.close();
			mTree.dispose();
		}
		catch (Exception e) {
			// An OperatorException is rethrown as is; any other failure is wrapped in one.
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
		finally {
			// Runs whether or not closing succeeded, so the files never outlive the sequence.
			FileUtil.deltree(mDir);
		}
	}

	@Override
	public SkippingIteration<Solution, OperatorException> iteration() throws OperatorException {
		return SkippingIterations.fromIterator(mTree.iterator());
	}

	/**
	 * When duplicates are expected, solutions are buffered and merged by multiplicity. Otherwise
	 * they go straight to an unsorted tree builder.
	 */
	public static SolutionSequence.SortedBuilder builder(final Comparator<Solution> theSolutionComparator, boolean theHasDuplicates) {
		return theHasDuplicates ? new SortedWithDuplicatesDiskSolutionSequenceBuilder(theSolutionComparator)
		                        : new SortedDiskSolutionSequenceBuilder(theSolutionComparator);
	}

	/**
	 * <p>
	 * Builder for a {@link SortedDiskSolutionSequence}. Inserts solutions are stored in an on disk b-tree.
	 * </p>
	 */
	static final class SortedDiskSolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

		/**
		 * The root disk directory
		 */
		private final File mRoot;

		/**
		 * The builder used to construct the B+Tree
		 */
		private UnsortedBPlusTreeBuilder<Solution> mBuilder;

		/**
		 * Whether the root directory was created by this builder and is removed with the data
		 */
		private boolean mOwnsRoot = false;

		/**
		 * The path to store the data
		 */
		private File mDir;

		/**
		 * The container of all of the pieces
		 */
		private final CloseableCloser mCloser;

		/**
		 * The size of a single solution
		 */
		private int mSolnSize;

		/**
		 * The size of the sequence
		 */
		private long mSize;

		/**
		 * The comparator used to build the tree
		 */
		private final Comparator<Solution> mComparator;

		/**
		 * Whether build has been called
		 */
		private boolean mWasBuilt = false;

		/**
		 * Create a new builder which stores the solutions in a
		 * bplustree located on disk in the temp directory
		 *
		 * @param theSolutionComparator The solution comparator to sort with
		 */
		public SortedDiskSolutionSequenceBuilder(Comparator<Solution> theSolutionComparator) {
			// Files.createTempDir makes a fresh root. The data directory itself is created under
			// it lazily, on the first add.
			this(theSolutionComparator, Files.createTempDir());
			mOwnsRoot = true;
		}

		/**
		 * Create a new builder which stores the solutions in a bpluetree located on disk at the specified location
		 *
		 * @param theSolutionComparator The solution comparator to sort with
		 * @param theRoot The root directory to use
		 */
		public SortedDiskSolutionSequenceBuilder(Comparator<Solution> theSolutionComparator, File theRoot) {
			mComparator = theSolutionComparator;
			mRoot = theRoot;
			mCloser = CloseableCloser.create();
		}

		/**
		 * Runs on the first add because the compressor needs the solution width. It sets up two
		 * page files, each sized 250 * 1024 * 1024 = 262,144,000 bytes: "pages" as single-page and
		 * "keys" as multi-page, with two key pages handed to the tree. Everything opened is
		 * registered with mCloser so one close releases it.
		 */
		private void init() throws OperatorException {
			try {
				mDir = createTempDir(mRoot);

				DiskDirectory aDirectory = new DiskDirectory(mDir, new ChannelFile.Factory());

				PageManager PAGES = new PageManagerBuilder().fileName("pages")
				                                            .fileSize(250 * 1024 * 1024)
				                                            .pageSize(DiskOptions.PAGESIZE.getDefaultValue())
				                                            .singlePage()
				                                            .build(aDirectory);
				mCloser.register(PAGES);


				PageManager KEYS = new PageManagerBuilder().fileName("keys").
				                                           fileSize(250 * 1024 * 1024)
				                                           .pageSize(DiskOptions.PAGESIZE.getDefaultValue())
				                                           .multiPage()
				                                           .build(aDirectory);
				mCloser.register(KEYS);

				mBuilder = BPlusTreeBuilderFactory.factory()
				                                 .options(DiskOptions.defaults())
				                                 .directory(aDirectory)
				                                 .comparator(mComparator)
				                                 .compressor(new SolutionCompressor(mSolnSize))
				                                 .pages(PAGES)
				                                 .keys(KEYS.newPage(), KEYS.newPage())
				                                 .createUnsorted();
				mCloser.register(mBuilder);
			}
			catch (IOException e) {
				// Releases whatever was registered before the failure. A failure while releasing
				// is dropped, so the original IOException is the one reported.
				try {
					mCloser.close();
				}
				catch (Exception e1) {
					// ignore this
				}
				FileUtil.deltree(mDir);
				throw new OperatorException(e);
			}
		}

		@Override
		public SolutionSequence.SortedBuilder add(Solution theSolution) throws OperatorException {
			// The first solution fixes the width for the whole sequence. A later solution of
			// another width is rejected before it is counted.
			if (mBuilder == null) {
				mSolnSize = theSolution.size();
				init();
			}
			else if (mSolnSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot persist solutions of different widths");
			}

			mSize++;

			try {
				mBuilder.add(theSolution);
				return this;
			}
			catch (IOException e) {
				throw new OperatorException(e);
			}
		}

		@Override
		public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
			// The flag is set before building, so afterwards close on this builder does nothing;
			// a failed build releases the files itself. The returned sequence owns the files.
			Preconditions.checkState(!mWasBuilt, "Cannot build a disk sequence multiple times");
			mWasBuilt = true;

			// No add means no directory was created, so nothing on disk is needed.
			if (mBuilder == null) {
				if (mOwnsRoot) {
					FileUtil.deltree(mRoot);
				}
				return SolutionSequences.emptySorted();
			}

			try {
				return new SortedDiskSolutionSequence(dataDir(), mCloser, mBuilder.build(), mSize);
			}
			catch (IOException e) {
				try {
					mCloser.close();
				}
				catch (Exception e1) {
					// ignore this
				}
				finally {
					FileUtil.deltree(dataDir());
				}
				throw new OperatorException(e);
			}
		}

		@Override
		public void close() throws OperatorException {
			// Only an unbuilt builder that got past init has files to release. After build they
			// belong to the sequence.
			if (!mWasBuilt && mBuilder != null) {
				try {
					mCloser.close();
				}
				catch (Exception e) {
					throw new OperatorException(e);
				}
				finally {
					FileUtil.deltree(dataDir());
				}
			}
			else if (!mWasBuilt && mOwnsRoot) {
				FileUtil.deltree(mRoot);
			}
		}

		private File dataDir() {
			return mOwnsRoot ? mRoot : mDir;
		}
	}

	/**
	 * Builds a sequence where duplicates are allowed for a sorted sequence.  This should only be used if we know for sure there are duplicate solutions.
	 */
	static final class SortedWithDuplicatesDiskSolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

		/**
		 * The root disk directory
		 */
		private final File mRoot;

		/**
		 * The B+Tree holding the solutions
		 */
		private BPlusTree<Solution> mTree;

		/**
		 * The path to store the data
		 */
		private File mDir;

		/**
		 * The container of all of the pieces
		 */
		private final CloseableCloser mCloser;

		/**
		 * The size of a single solution
		 */
		private int mSolnSize;

		/**
		 * The comparator used to build the tree
		 */
		private final Comparator<Solution> mComparator;

		/**
		 * Whether build has been called
		 */
		private boolean mWasBuilt = false;

		/**
		 * The in-memory sequence for this sequence
		 */
		private OrderedConcatMutableSolutionSequence mSequence;

		/**
		 * Create a new builder which stores the solutions in a
		 * bplustree located on disk in the temp directory
		 *
		 * @param theSolutionComparator The solution comparator to sort with
		 */
		public SortedWithDuplicatesDiskSolutionSequenceBuilder(Comparator<Solution> theSolutionComparator) {
			this(theSolutionComparator, Files.createTempDir());
		}

		/**
		 * Create a new builder which stores the solutions in a bpluetree located on disk at the specified location
		 *
		 * @param theSolutionComparator The solution comparator to sort with
		 * @param theRoot The root directory to use
		 */
		public SortedWithDuplicatesDiskSolutionSequenceBuilder(Comparator<Solution> theSolutionComparator, File theRoot) {
			mComparator = theSolutionComparator;
			mRoot = theRoot;
			mCloser = CloseableCloser.create();
		}

		private void init() throws OperatorException {
			try {
				mDir = createTempDir(mRoot);

				DiskDirectory aDirectory = new DiskDirectory(mDir, new ChannelFile.Factory());

				PageManager PAGES = new PageManagerBuilder().fileName("pages")
				                                            .fileSize(250 * 1024 * 1024)
				                                            .pageSize(DiskOptions.PAGESIZE.getDefaultValue())
				                                            .singlePage()
				                                            .build(aDirectory);
				mCloser.register(PAGES);


				PageManager KEYS = new PageManagerBuilder().fileName("keys")
				                                           .fileSize(250 * 1024 * 1024)
				                                           .pageSize(DiskOptions.PAGESIZE.getDefaultValue())
				                                           .multiPage()
				                                           .build(aDirectory);
				mCloser.register(KEYS);

				mTree = BPlusTreeBuilderFactory.factory()
				                               .options(DiskOptions.defaults())
				                               .directory(aDirectory)
				                               .comparator(mComparator)
				                               .compressor(new SolutionCompressor(mSolnSize))
				                               .pages(PAGES)
				                               .keys(KEYS.newPage(), KEYS.newPage())
				                               .createUnsorted()
				                               .build();
				mCloser.register(mTree);

				// Buffer kept in a TreeMap ordered by mComparator and emptied into the tree by
				// insertSequence.
				mSequence = new OrderedConcatMutableSolutionSequence(mComparator);
			}
			catch (IOException e) {
				try {
					mCloser.close();
				}
				catch (Exception e1) {
					// ignore this
				}
				throw new OperatorException(e);
			}
		}

		@Override
		public SolutionSequence.SortedBuilder add(Solution theSolution) throws OperatorException {
			// Same lazy init and width rule as the plain builder.
			if (mTree == null) {
				mSolnSize = theSolution.size();
				init();
			}
			else if (mSolnSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot persist solutions of different widths");
			}

			try {
				mSequence.add(theSolution);
				// Once the buffer passes 10,000 entries it is merged into the tree, which bounds
				// the memory it holds.
				if (mSequence.size() > 10000L) {
					insertSequence();
				}
				return this;
			}
			catch (Exception e) {
				throw new OperatorException(e);
			}

		}

		/**
		 * Merges the buffer into the tree and then starts an empty buffer. If the merge throws,
		 * the buffer is kept and its iteration is still closed.
		 */
		private void insertSequence() throws OperatorException {
			Iteration<Solution, OperatorException> aIteration = mSequence.iteration();
			try {
				// The update runs on a copy of the tree, and the copy then replaces mTree.
				mTree = mTree.copy();

				mTree.update(new AbstractIndexUpdateFunction<Solution>("SORTED_DISK_SEQUENCE_UPDATE", true) {
					             @Override
					             public Solution apply(Solution theOldCount, Solution theNewCount) {
						             // A solution equal under mComparator to one already stored
						             // adds its multiplicity to it: stored 2 plus incoming 3
						             // leaves 5. The stored object is changed in place and kept.
						             theOldCount.setMultiplicity(theOldCount.getMultiplicity() + theNewCount.getMultiplicity());
						             return theOldCount;
					             }
				             })
				     .values(Iterations.toIterator(aIteration)).finish();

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

		static final class OrderedConcatMutableSolutionSequence extends AbstractConcatMutableSolutionSequence {
			public OrderedConcatMutableSolutionSequence(Comparator<Solution> theComparator) {
				super(new TreeMap<>(theComparator));
			}
		}

		@Override
		public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
			Preconditions.checkState(!mWasBuilt, "Cannot build a disk sequence multiple times");
			mWasBuilt = true;

			// Flushes what is still buffered, so the tree holds every solution before its size is
			// read.
			if (mTree != null) {
				insertSequence();
			}

			if (mTree == null || mTree.size() == 0L) {
				return SolutionSequences.emptySorted();
			}

			// The size comes from the tree, not from the number of add calls.
			return new SortedDiskSolutionSequence(mDir, mCloser, mTree, mTree.size());
		}

		@Override
		public void close() throws OperatorException {
			if (!mWasBuilt && mTree != null) {
				try {
					mCloser.close();
				}
				catch (Exception e) {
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
	 * the maximum number of attempts to find a temp directory
	 */
	private static final int TEMP_DIR_ATTEMPTS = 10000;

	/**
	 * Names are "sd", the current time in milliseconds, "-", and a counter from 0 to 9999. mkdir
	 * only succeeds for a directory that did not exist, so the one returned is new. After 10,000
	 * failures an IllegalStateException is thrown.
	 */
	public static File createTempDir(File theRootDir) {
		File baseDir = theRootDir;
		String baseName = "sd" + System.currentTimeMillis() + "-";

		for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
			File tempDir = new File(baseDir, baseName + counter);
			if (tempDir.mkdir()) {
				return tempDir;
			}
		}
		throw new IllegalStateException("Failed to create directory within "
		                                + TEMP_DIR_ATTEMPTS + " attempts (tried "
		                                + baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
	}

	/**
	 * Same naming as createTempDir, but returns the first path that does not exist without
	 * creating anything there.
	 */
	static File createTempFile(File theRootDir) {
		File baseDir = theRootDir;
		String baseName = "sd" + System.currentTimeMillis() + "-";

		for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
			File tempDir = new File(baseDir, baseName + counter);
			if (!tempDir.exists()) {
				return tempDir;
			}
		}
		throw new IllegalStateException("Failed to create directory within "
		                                + TEMP_DIR_ATTEMPTS + " attempts (tried "
		                                + baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
	}
}
