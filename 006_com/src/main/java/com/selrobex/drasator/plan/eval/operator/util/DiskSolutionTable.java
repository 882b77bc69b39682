/*
 * Stores solutions on disk in a hash table whose buckets are pages. A builder derives a key for
 * each added solution through a key sink and funnel, maps each new key to a fresh page id, and
 * appends the solution's multiplicity and values to that key's page. build() hands the map, page
 * manager and directory to a read-only table. The table looks up a key's page to stream or test
 * solutions, or walks every page in map order. Closing the table closes the pages and deletes the
 * directory.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.iterations.AbstractIteration;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.Funnel;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A basic disk-based hash-based solution table implementation.
 * </p>
 */
public final class DiskSolutionTable implements SolutionTable {

	/**
	 * The logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DiskSolutionTable.class);

	/**
	 * The directory of the table
	 */
	private final File mFile;

	/**
	 * The sink which may be used to fetch a solution key for a solution.
	 */
	private final SolutionKeySink mKeySink;

	/**
	 * Funnel for hashing solutions to solution keys.
	 */
	private final Funnel<Solution> mSolutionFunnel;

	/**
	 * The size of the solution sequence.
	 */
	private final long mSize;

	/**
	 * The size of the solutions in the sequence
	 */
	private final int mSolnSize;

	/**
	 * The buckets of keys which index into the set of disk pages.
	 */
	private final Map<SolutionKey, Long> mBuckets;

	/**
	 * A {@link PageManager} handling the disk pages.
	 */
	private final PageManager mData;

	/**
	 * Takes over the page manager and directory, which close() releases; theSize is the record
	 * count the builder reached, and theSolnSize is the width every record was written with.
	 */
	public DiskSolutionTable(final File theFile, final SolutionKeySink theKeySink, final Funnel<Solution> theSolutionFunnel, final long theSize, final int theSolnSize, final Map<SolutionKey, Long> theBuckets, final PageManager theData) {
		mFile = theFile;
		mKeySink = theKeySink;
		mSolutionFunnel = theSolutionFunnel;
		mSize = theSize;
		mSolnSize = theSolnSize;
		mBuckets = theBuckets;
		mData = theData;
	}

	@Override
	public Iteration<Solution, OperatorException> compatibleWith(final Solution theSoln) throws OperatorException {
		// The key is derived exactly as in Builder.add, so the lookup reaches the page holding
		// every stored solution that shares this key.
		SolutionKey aKey = SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSoln);

		try {
			if (mBuckets.containsKey(aKey)) {
				final long aPageID = mBuckets.get(aKey);

				// The page reader is opened once here and consumed lazily: each computeNext reads
				// one record of mSolnSize values until the page is exhausted.
				final ByteReader aReader = mData.getPage(aPageID).read();

				return new AbstractIteration<Solution, OperatorException>() {
					@Override
					protected Solution computeNext() throws OperatorException {
						try {
							if (!ByteReaders.isConsumed(aReader)) {
								return read(mSolnSize, aReader);
							}

							return endOfData();
						} catch (IOException theE) {
							throw new OperatorException(theE);
						}
					}
				};
			}

			// No bucket for the key means no stored solution shares it.
			return Iterations.emptyIteration();
		} catch (IOException theE) {
			throw new OperatorException(theE);
		}
	}

	@Override
	public boolean contains(final Solution theSolution) throws OperatorException {
		SolutionKey aKey = SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSolution);

		try {
			if (mBuckets.containsKey(aKey)) {
				final long aPageID = mBuckets.get(aKey);

				final ByteReader aReader = mData.getPage(aPageID).read();

				// Linear scan of the bucket's page, reading records one by one until an equal
				// solution is found or the page runs out.
				while (!ByteReaders.isConsumed(aReader)) {
					Solution aSoln = read(mSolnSize, aReader);

					if (aSoln.equals(theSolution)) {
						return true;
					}
				}

				return false;
			}

			return false;
		} catch (IOException theE) {
			throw new OperatorException(theE);
		}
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
	 * The directory is deleted even when closing the pages fails; a failed delete is only logged
	 * at debug level, so files may remain on disk.
	 */
	public void close() throws OperatorException {
		try {
			mData.close();
		} catch (IOException theE) {
			throw new OperatorException(theE);
		} finally {
			try {
				FileUtils.deleteDirectory(mFile);
			} catch (IOException theE) {
				LOGGER.debug("Could not delete temporary directory containing a disk hash table", theE);
				// ignore
			}
		}
	}

	@Override
	public Iteration<Solution, OperatorException> iteration() throws OperatorException {
		return new AbstractIteration<Solution, OperatorException>() {

			// Buckets come in map order, which for an ordered builder is the order their keys were
			// first added.
			private Iterator<Map.Entry<SolutionKey, Long>> mIter = mBuckets.entrySet().iterator();

			private ByteReader mReader = ByteReaders.empty();

			@Override
			protected Solution computeNext() throws OperatorException {
				try {
					boolean aConsumed = ByteReaders.isConsumed(mReader);

					// Serves a record while the current page has bytes left, otherwise moves to
					// the next bucket's page and re-tests it, so a page with no bytes is skipped;
					// it ends only when both the buckets and the current reader are exhausted.
					while (mIter.hasNext() || !aConsumed) {
						if (!aConsumed) {
							return read(mSolnSize, mReader);
						}
						else {
							Map.Entry<SolutionKey, Long> aEntry = mIter.next();

							mReader = mData.getPage(aEntry.getValue()).read();

							aConsumed = ByteReaders.isConsumed(mReader);
						}
					}

					return endOfData();
				} catch (IOException theE) {
					throw new OperatorException(theE);
				}
			}
		};
	}

	/**
	 * Uses a fresh temporary directory, which the built table or an unbuilt builder deletes on
	 * close.
	 */
	public static SolutionTableBuilder builder(final int[] theKeys, final boolean theGroupify) {
		return builder(Files.createTempDir(), theKeys, theGroupify);
	}
	
	public static SolutionTableBuilder orderedBuilder(final int theKeysSize) {
		return orderedBuilder(Files.createTempDir(), theKeysSize);
	}
	
	/**
	 * Ordered builders always groupify and keep key insertion order; a key length of 1 uses
	 * SolutionKeySinks.one() with SolutionFunnels.of(0), any other length uses
	 * SolutionKeySinks.many with SolutionFunnels.all().
	 */
	public static SolutionTableBuilder orderedBuilder(final File theDir, final int theKeysLength) {
		// The path may be absent or an existing directory; a regular file is rejected, and a
		// missing directory is created along with its parents.
		Preconditions.checkArgument(!theDir.exists() || theDir.isDirectory(), "File *must* be a directory");
		
		if (!theDir.exists()) {
			if (!theDir.mkdirs()) {
				throw new IllegalArgumentException("Directory does not exist and cannot be created");
			}
		}
		
		if (theKeysLength == 1) {
			return new Builder(theDir, SolutionKeySinks.one(), SolutionFunnels.of(0), true, true);
		}
		else {
			return new Builder(theDir, SolutionKeySinks.many(theKeysLength), SolutionFunnels.all(), true, true);
		}
	}

	public static SolutionTableBuilder builder(final File theDir, final int[] theKeys, final boolean theGroupify) {
		Preconditions.checkArgument(!theDir.exists() || theDir.isDirectory(), "File *must* be a directory");

		if (!theDir.exists()) {
			if (!theDir.mkdirs()) {
				throw new IllegalArgumentException("Directory does not exist and cannot be created");
			}
		}

		// With no key columns every solution is funnelled through all its values; this is accepted
		// only with groupify and gives an unordered table, otherwise IllegalArgumentException is
		// thrown.
		if (theKeys.length == 0) {
			if (theGroupify) {
				return new Builder(theDir, SolutionKeySinks.of(theKeys.length), SolutionFunnels.all(), true, false);
			}
			else {
				throw new IllegalArgumentException();
			}
		}

		// Any non-empty key array gives an ordered builder, with groupify as requested.
		if (theKeys.length == 1) {
			return new Builder(theDir, SolutionKeySinks.of(theKeys.length), SolutionFunnels.of(theKeys), theGroupify, true);
		}
		else {
			return new Builder(theDir, SolutionKeySinks.of(theKeys.length), SolutionFunnels.of(theKeys), theGroupify, true);
		}
	}

	/**
	 * Collects solutions into pages for one table; it is single-use, and after build() the pages
	 * and directory belong to the table, so close() then does nothing.
	 */
	public static final class Builder implements SolutionTableBuilder {

		/**
		 * The underlying directory
		 */
		private final File mDir;

		/**
		 * The sink to derive keys from solutions
		 */
		private final SolutionKeySink mKeySink;

		/**
		 * The funnel for converting solutions to keys
		 */
		private final Funnel<Solution> mSolutionFunnel;

		/**
		 * True if the table has been built
		 */
		private boolean mBuilt = false;

		/**
		 * True if groupification should be applied
		 */
		private final boolean mGroupify;

		/**
		 * True if the table should be ordered
		 */
		private final boolean mOrdered;

		/**
		 * The size of the table.
		 */
		private long mSize = 0;

		/**
		 * The width of the solutions
		 */
		private int mSolnSize;

		/**
		 * The buckets, key-to-page-id
		 */
		private Map<SolutionKey, Long> mTable;

		/**
		 * The underlying page manager handling the page storage
		 */
		private PageManager mPageManager;

		/**
		 * Opens nothing; the map and page manager are created on the first add.
		 */
		public Builder(final File theFile, final SolutionKeySink theKeySink, final Funnel<Solution> theSolutionFunnel, final boolean theGroupify, final boolean theOrdered) {
			mDir = theFile;
			mKeySink = theKeySink;
			mSolutionFunnel = theSolutionFunnel;
			mGroupify = theGroupify;
			mOrdered = theOrdered;
		}

		@Override
		public SolutionTableBuilder add(final Solution theSolution) throws OperatorException {
			Preconditions.checkArgument(theSolution != null, "Cannot add a null solution");

			if (mTable == null) {
				// The first solution fixes the width for every later add and for reading records
				// back.
				mSolnSize = theSolution.size();

				try {
					// An ordered table keeps the insertion order of the keys when iterated
					mTable = mOrdered ? Maps.<SolutionKey, Long>newLinkedHashMap() : Maps.<SolutionKey, Long>newHashMap();
					// Pages live in a file named buckets inside mDir, with a file size of 250 MiB
					// and pages twice the default disk page size.
					mPageManager = new PageManagerBuilder()
							.fileName("buckets")
							.fileSize(250*1024*1024)
							.pageSize(2*DiskOptions.PAGESIZE.getDefaultValue())
							.multiPage()
							.build(new DiskDirectory(mDir, new ChannelFile.Factory()));
				} catch (IOException e) {
					// Releases what was opened and deletes the directory before reporting the
					// failure.
					close();
					throw new OperatorException(e);
				}
			}
			else if (mSolnSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot add mismatched solutions");
			}

			SolutionKey aKey = SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSolution);

			try {
				// A new key gets its own page holding this one record; for example a width-2
				// solution writes 24 bytes, the multiplicity then two values.
				if (!mTable.containsKey(aKey)) {
					final Page aPage = mPageManager.newPage();

					mTable.put(aKey, aPage.getID());

					PageByteWriter aWriter = aPage.write();
					write(theSolution, aWriter);
					aWriter.flush();

					mSize++;
				}
				else {
					final long aPageID = mTable.get(aKey);
					final Page aPage = mPageManager.getPage(aPageID);

					boolean found = false;

					// With groupify, an equal solution already on the page makes this add a no-op:
					// nothing is written, mSize is unchanged and the multiplicities are not
					// summed.
					if (mGroupify) {
						final ByteReader aReader = aPage.read();

						while (!ByteReaders.isConsumed(aReader)) {
							aReader.getPosition();

							Solution aSoln = read(mSolnSize, aReader);

							if (theSolution.equals(aSoln)) {
								found = true;
								break;
							}
						}
					}

					// Without groupify every add is appended, so duplicates are stored and counted
					// separately.
					if (!found || !mGroupify) {
						mSize++;

						final PageByteWriter aWriter = aPage.append();
						write(theSolution, aWriter);
						aWriter.flush();
					}
				}

				return this;
			} catch (IOException theE) {
				throw new OperatorException(theE);
			}
		}

		@Override
		public SolutionTable build() throws OperatorException {
			// A second build fails; mBuilt is set in finally, so the empty-table path also counts
			// as built.
			Preconditions.checkState(!mBuilt, "Cannot build table more than once");

			try {
				// No solution was added, so the builder closes itself while still unbuilt, which
				// deletes its directory, and SolutionTables.empty() is returned.
				if (mTable == null) {
					close();
					return SolutionTables.empty();
				}

				// The table receives the builder's own map and page manager rather than copies.
				return new DiskSolutionTable(mDir, mKeySink, mSolutionFunnel, mSize, mSolnSize, mTable, mPageManager);
			}
			finally {
				mBuilt = true;
			}
		}

		@Override
		public void close() throws OperatorException {
			// After a build the table owns the pages and directory, so only an unbuilt builder
			// releases them.
			if (!mBuilt) {
				CloseableCloser aCloser = CloseableCloser.create();

				aCloser.register(mPageManager);

				try {
					aCloser.close();
				} catch (Exception theE) {
					throw new OperatorException(theE);
				}

				try {
					FileUtils.deleteDirectory(mDir);
				} catch (IOException theE) {
					LOGGER.debug("Could not delete temporary directory containing a disk hash table for a builder", theE);
					// ignore
				}
			}
		}
	}

	/**
	 * Stores the provided {@code Solution} in the {@link ByteWriter}
	 */
	private static void write(final Solution theSoln, final ByteWriter theWriter) throws IOException {
		// Record layout: one long multiplicity, then one long per value; read must use the same
		// order and width.
		theWriter.writeLong(theSoln.getMultiplicity());

		for (int i = 0; i < theSoln.size(); i++) {
			theWriter.writeLong(theSoln.get(i));
		}
	}

	/**
	 * Reads a {@link Solution} of the given {@code theWidth}
	 */
	private static Solution read(final int theWidth, final ByteReader theReader) throws IOException {
		// The width is not stored in the record, so the caller's width decides where each record
		// ends; a wrong width misaligns every following record.
		long aMult = theReader.readLong();

		long[] aValues = new long[theWidth];
		for (int i = 0; i < theWidth; i++) {
			aValues[i] = theReader.readLong();
		}

		return Solutions.create(aValues, aMult);
	}
}
