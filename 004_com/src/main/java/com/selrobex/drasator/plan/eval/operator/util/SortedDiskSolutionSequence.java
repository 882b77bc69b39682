/*
 * Stores a sorted sequence of solutions in a B+ tree kept on disk in a scratch directory. The
 * builder creates that directory, two page files and the tree on the first add. It then passes
 * every solution to one of two tree updaters, chosen by the duplicates flag. One inserts values as
 * they come; the other buffers them and merges equal solutions by adding their multiplicities.
 * build finishes the updater and hands the tree, the page managers and the root directory to the
 * sequence. The sequence iterates the tree and, on close, disposes the tree, closes the managers
 * and deletes the directory.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.AutoCloseables;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.plan.eval.operator.CopyingSolutionSequenceBuilders;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.index.SolutionCompressor;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A sorted solution sequence stored on disk in a B+ tree</p>
 */
public final class SortedDiskSolutionSequence implements SolutionSequence.SortedSolutionSequence {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SortedDiskSolutionSequence.class);

	/**
	 * Directory deleted when the sequence closes; the builder passes in its root directory here.
	 */
	private final File mDir;

	/**
	 * Page managers that back the tree, closed after the tree is disposed.
	 */
	private final List<AutoCloseable> mCloser;

	private final BPlusTree<Solution> mTree;

	/**
	 * Number of add calls made on the builder, so with duplicate merging it can be larger than the
	 * number of distinct entries in the tree.
	 */
	private long mSize;

	public SortedDiskSolutionSequence(File theDir, List<AutoCloseable> theCloser, BPlusTree<Solution> theTree, long theSize) {
		mDir = theDir;
		mCloser = theCloser;
		mTree = theTree;
		mSize = theSize;
	}

	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	@Override
	public long size() {
		return mSize;
	}

	/**
	 * The tree is disposed before its page managers are closed, because it lives in their pages.
	 * The directory is deleted in finally, so it is removed even if closing fails, and a failed
	 * delete is only logged. An OperatorException is rethrown as is; any other exception is
	 * wrapped in one.
	 */
	@Override
	public void close() throws OperatorException {
		try {
			mTree.dispose();

			AutoCloseables.close(mCloser);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
		finally {
			try {
				FileUtils.deleteDirectory(mDir);
			} catch (IOException theE) {
				LOGGER.error("Cannot delete a temp directory for a sorted disk solution sequence");
			}
		}
	}

	@Override
	public SkippingIterator<Solution> iterator() {
		return mTree.iterator();
	}

	/**
	 * Create a new builder for a sorted disk solution sequence, use the temp directory for scratch space
	 */
	public static CopyingSolutionSequenceBuilders.SortedSequenceBuilder builder(final Comparator<Solution> theSolutionComparator, final boolean theHasDuplicates, final SolutionFactory<?> theFactory, Collection<Integer> theVariables) {
		// Uses a fresh system temp directory as the root, which the builder owns and removes if
		// nothing is ever added.
		return new SortedDiskSolutionSequenceBuilder(theSolutionComparator, theFactory, theVariables, theHasDuplicates);
	}

	/**
	 * Adds {@link Solution solutions} to the tree during the construction of the {@link SortedDiskSolutionSequence}
	 */
	private interface TreeUpdater {
		/**
		 * Add the given {@link Solution} to the tree as is
		 * @param theSolution the {@link Solution} to add
		 */
		void add(Solution theSolution) throws IndexException;

		/**
		 * Called after all solutions have been added and it's time to persist the remaining data
		 */
		void finish() throws IndexException;
	}

	/**
	 * An implementation which assumes no duplicates in the solutions, and does no dupe resolution
	 */
	private static final class NoDuplicatesTreeUpdater implements TreeUpdater {

		/**
		 * The {@link IndexUpdater} responsible for adding data to the tree
		 */
		private IndexUpdater<Solution> mTreeUpdater;

		/**
		 * Plain insert with the SORT option and no merge function, so equal solutions are not
		 * combined by this updater.
		 */
		NoDuplicatesTreeUpdater(BPlusTree<Solution> theTree) {
			mTreeUpdater = theTree.update(IndexUpdateOptions.insert().set(IndexUpdateOptions.SORT, true));
		}

		@Override
		public void add(Solution theSolution) throws IndexException {
			mTreeUpdater.value(theSolution);
		}

		@Override
		public void finish() throws IndexException {
			mTreeUpdater.finish();
		}
	}

	/**
	 * An implementation which does dupe resolution
	 */
	private static final class DuplicateHandlingTreeUpdater implements TreeUpdater {

		/**
		 * The size of the buffer used to store solutions before they are pushed to disk
		 */
		static final int BUFFER_SIZE = 10_000;

		/**
		 * Function used to make sure that we don't insert duplicates into the sequence
		 */
		static final IndexUpdateFunction<Solution> MERGE = (theOldCount, theNewCount) -> {
			// A null old value means the key is not yet in the tree, so the new solution is
			// stored. Otherwise multiplicities are summed into the old solution: old 2 plus new 3
			// becomes 5.
			if (theOldCount == null) {
				return theNewCount;
			}
			else {
				theOldCount.setMultiplicity(theOldCount.getMultiplicity() + theNewCount.getMultiplicity());
				return theOldCount;
			}
		};

		/**
		 * The {@link IndexUpdater} responsible for adding data to the tree
		 */
		private final IndexUpdater<Solution> mTreeUpdater;

		/**
		 * A buffer to store solutions in before they're pushed to disk
		 */
		private final AbstractConcatMutableSolutionSequence mBuffer;

		DuplicateHandlingTreeUpdater(BPlusTree<Solution> theTree) {
			// The buffer is backed by a TreeMap ordered by the tree's own comparator.
			mBuffer = new AbstractConcatMutableSolutionSequence(Maps.newTreeMap(theTree.comparator())){};
			// Updates go through MERGE with the NO_DELETE update type, so an equal key already in
			// the tree is combined rather than replaced.
			final Options aOptions = IndexUpdateOptions.create(MERGE).set(IndexUpdateOptions.UPDATE_TYPE, IndexUpdateOptions.UpdateType.NO_DELETE);
			mTreeUpdater = theTree.update(aOptions);
		}

		@Override
		public void add(Solution theSolution) throws IndexException {
			mBuffer.add(theSolution);
			// A flush is triggered once the buffer holds 10,000 or more, which bounds how much is
			// held in memory between flushes.
			if (mBuffer.size() >= BUFFER_SIZE) {
				flush();
			}
		}

		/**
		 * Every buffered solution goes to the updater and the buffer is then cleared. Without the
		 * clear, the next flush would push the same solutions again and MERGE would count their
		 * multiplicities twice.
		 */
		void flush() throws IndexException {
			final Iterator<Solution> aIterator = mBuffer.iterator();
			while (aIterator.hasNext()) {
				Solution aSolution = aIterator.next();
				mTreeUpdater.value(aSolution);
			}
			mBuffer.clear();
		}

		@Override
		public void finish() throws IndexException {
			// The last partial batch of fewer than 10,000 is flushed before finishing, or it would
			// never reach the tree.
			flush();
			mTreeUpdater.finish();
		}
	}

	static class SortedDiskSolutionSequenceBuilder implements CopyingSolutionSequenceBuilders.SortedSequenceBuilder {

		/**
		 * Passed to the tree as its cache size.
		 */
		static final int CACHE_SIZE = 10_000;

		private final File mRoot;

		private BPlusTree<Solution> mTree;

		private File mDir;

		private final List<AutoCloseable> mCloser;

		private long mSize;

		private final Comparator<Solution> mComparator;

		private boolean mWasBuilt = false;

		private final SolutionFactory<?> mFactory;

		private final Collection<Integer> mVariables;

		/**
		 * Used to handle adding the data to the tree
		 */
		private TreeUpdater mTreeUpdater;

		private final boolean mDuplicates;

		/**
		 * True when the root directory was created by this builder
		 */
		private boolean mOwnsRoot = false;

		/**
		 * Create a new {@link SortedDiskSolutionSequenceBuilder} with the specified parameters
		 */
		public SortedDiskSolutionSequenceBuilder(final Comparator<Solution> theSolutionComparator, final SolutionFactory<?> theFactory, Collection<Integer> theVariables, final boolean theDuplicates) {
			// The root is created before delegating, and ownership is marked after the other
			// constructor has set the fields.
			this(theSolutionComparator, Files.createTempDir(), theFactory, theVariables, theDuplicates);
			mOwnsRoot = true;
		}

		/**
		 * Acts only when nothing was initialized; once storage exists, the root is passed to the
		 * sequence or cleaned up by close.
		 */
		private void deleteOwnedRoot() {
			if (mOwnsRoot && mTreeUpdater == null) {
				try {
					FileUtils.deleteDirectory(mRoot);
				} catch (IOException theE) {
					LOGGER.error("Cannot delete a temp directory for a sorted disk solution sequence");
				}
			}
		}

		/**
		 * Create a new {@link SortedDiskSolutionSequenceBuilder} with the specified parameters
		 */
		public SortedDiskSolutionSequenceBuilder(final Comparator<Solution> theSolutionComparator, File theRoot, final SolutionFactory<?> theFactory, Collection<Integer> theVariables, final boolean theDuplicates) {
			// Both the comparator and the factory are narrowed to the given variables, and the
			// tree's compressor uses the same factory and variables.
			mComparator = Solutions.comparator(theSolutionComparator, theVariables);
			mRoot = theRoot;
			mCloser = Lists.newArrayListWithCapacity(4);

			mFactory = theFactory.variables(theVariables);
			mVariables = theVariables;
			mDuplicates = theDuplicates;
		}

		/**
		 * Initialize everything required for storing the {@link Solution solutions}
		 */
		private void init() throws OperatorException {
			try {                
				mDir = createTempDir(mRoot);
				final DiskDirectory aDirectory = new DiskDirectory(mDir, new ChannelFile.Factory());
				final PageManager PAGES = new PageManagerBuilder()
						.fileName("pages")
						.fileSize(250 * 1024 * 1024)
						.pageSize(DiskOptions.PAGESIZE.getDefaultValue())
						.singlePage()
						.build(aDirectory);

				mCloser.add(PAGES);

				final PageManager KEYS = new PageManagerBuilder()
						.fileName("keys")
						.fileSize(250 * 1024 * 1024)
						.pageSize(DiskOptions.PAGESIZE.getDefaultValue())
						.multiPage()
						.build(aDirectory);

				mCloser.add(KEYS);

				mTree = BPlusTreeFactory.<Solution>factory()
						.comparator(mComparator)
						.compressor(new SolutionCompressor(mFactory, mVariables))
						.pages(PAGES)
						.keys(KEYS.newPage(), KEYS.newPage())
						.cache(CACHE_SIZE)
						.buildNew();

                mTreeUpdater = mDuplicates ? new DuplicateHandlingTreeUpdater(mTree) : new NoDuplicatesTreeUpdater(mTree);
			} catch (IOException e) {
				try {
					if (mTree != null) {
						mTree.dispose();
					}
					AutoCloseables.close(mCloser);
					
					FileUtils.deleteDirectory(mRoot);
				} catch (Exception e1) {
					LOGGER.error("Error during initialization of a sorted disk sequence", e1);
				}
				throw new OperatorException(e);
			}
		}

		@Override
		public long size() {
			return mSize;
		}

		@Override
		public boolean add(Solution theSolution) throws OperatorException {
			if (mTreeUpdater == null) {
				init();
			}

			// Counted once per call, whether or not the solution is later merged with an equal
			// one.
			mSize++;

			try {
				mTreeUpdater.add(theSolution);
				return true;
			} catch (IndexException e) {
				throw new OperatorException(e);
			}
		}

		@Override
		public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
			// A builder builds only once. With no adds it returns the empty sequence and removes
			// an owned root. Otherwise mWasBuilt is set only after finish succeeds, and the tree,
			// the closers and the root pass to the new sequence.
			Preconditions.checkState(!mWasBuilt, "Cannot build a disk sequence multiple times");

			if (mTreeUpdater == null) {
				mWasBuilt = true;
				deleteOwnedRoot();
				return SolutionSequences.empty();
			}

			try {
				mTreeUpdater.finish();
				mWasBuilt = true;

				return new SortedDiskSolutionSequence(mRoot, mCloser, mTree, mSize);
			} catch (IndexException e) {
				throw new OperatorException(e);
			}
		}

		@Override
		public void close() throws OperatorException {
			// After a successful build the sequence owns the tree and files, so they are released
			// here only when build never completed.
			deleteOwnedRoot();
			if (!mWasBuilt && mTreeUpdater != null) {
				try {
					mTree.dispose();
					AutoCloseables.close(mCloser);
				} catch (Exception e) {
					throw new OperatorException(e);
				}
				finally {
					try {
						FileUtils.deleteDirectory(mRoot);
					} catch (IOException theE) {
						LOGGER.error("Cannot delete a temp directory for a sorted disk solution sequence");
					}
				}
			}
		}
	}

	private static final int TEMP_DIR_ATTEMPTS = 10000;

	/**
	 * Tries names "sd" + current millis + "-" + counter for counters 0 to 9999. For example, at
	 * millis 1000 it tries sd1000-0, then sd1000-1, and so on. mkdir returns false when the name
	 * already exists, so the first name that succeeds is returned, and an IllegalStateException is
	 * thrown if all 10,000 fail.
	 */
	public static File createTempDir(File theRootDir) {
        String baseName = "sd" + System.currentTimeMillis() + "-";
        for(int counter = 0; counter < TEMP_DIR_ATTEMPTS; ++counter) {
        	File tempDir = new File(theRootDir, baseName + counter);
            if(tempDir.mkdir()) {
            	return tempDir;
            }
         }
        throw new IllegalStateException("Failed to create directory within "
                + TEMP_DIR_ATTEMPTS + " attempts (tried "
                + baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
   }

	/**
	 * Uses the same naming scheme but only checks that the path does not exist; the directory or
	 * file is not created here.
	 */
	static File createTempFile(File theRootDir) {
        String baseName = "sd" + System.currentTimeMillis() + "-";
        for(int counter = 0; counter < TEMP_DIR_ATTEMPTS; ++counter) {
        	File tempDir = new File(theRootDir, baseName + counter);
            if(!tempDir.exists()) {
            	return tempDir;
            }
         }
        throw new IllegalStateException("Failed to create directory within "
                + TEMP_DIR_ATTEMPTS + " attempts (tried "
                + baseName + "0 to " + baseName + (TEMP_DIR_ATTEMPTS - 1) + ')');
   }
}
