/*
 * Stores fixed-width solutions on disk in pages grouped by a key, so all solutions that share a
 * key can be read back from one page. The Builder derives a key for each added solution through a
 * key sink and a funnel. It gives each new key a fresh page from a page manager in a temporary
 * directory and appends later solutions with the same key to that page, skipping exact duplicates
 * when groupify is set. build hands the key-to-page map, the page manager and the directory to a
 * DiskSolutionTable. The table reads one page for compatibleWith and contains, or walks every page
 * for iteration.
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
import com.selrobex.drasator.plan.eval.operator.SolutionFunnel;
import com.selrobex.drasator.plan.eval.operator.SolutionKey;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A SolutionTable implementation that stores solutions on disk, grouped by an arbitrary key.</p>
 *
 * <p>The key ensures that solutions that would join together are still grouped together, allowing for more efficient
 * execution of joins.  For example if the key is 0, then all solutions with value 4 for attribute 0 will be returned for
 * the compatibleWith operation.  If the key is 0, 1, then all solutions with 4 and 3 for attribute 0 and 1, respectively,
 * will be returned for the compatibleWith operation. </p>
 *
 * <p>Note that while this table stores the solutions on disk, it maintains a Map from each key to the page holding its solutions.</p>
 *
 */
public final class DiskSolutionTable extends AbstractSolutionTable {

	private static final Logger LOGGER = LoggerFactory.getLogger(DiskSolutionTable.class);

	private final File mFile;

	private final SolutionKeySink mKeySink;

	private final SolutionFunnel mSolutionFunnel;

	/**
	 * Count of solutions the builder accepted; duplicates skipped under groupify are not included.
	 */
	private final long mSize;

	private final int mSolnSize;

	/**
	 * Key to page ID; when the builder was ordered this is a LinkedHashMap, so iteration visits
	 * buckets in the order their keys were first added.
	 */
	private final Map<SolutionKey, Long> mBuckets;

	private final PageManager mData;

	public DiskSolutionTable(File theFile, SolutionKeySink theKeySink, SolutionFunnel theSolutionFunnel, long theSize, int theSolnSize, Map<SolutionKey, Long> theBuckets, PageManager theData) {
		mFile = theFile;
		mKeySink = theKeySink;
		mSolutionFunnel = theSolutionFunnel;
		mSize = theSize;
		mSolnSize = theSolnSize;
		mBuckets = theBuckets;
		mData = theData;
	}

	@Override
	public int[] getKeyAttributes() {
		return mSolutionFunnel.getFunneledAttributes();
	}

	@Override
	public Iteration<Solution, OperatorException> compatibleWith(final Solution theSoln) throws OperatorException {
		// The probe's key is derived with the same sink and funnel the builder used, so it selects
		// the bucket whose solutions agree on the funneled attributes.
		SolutionKey aKey = SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSoln);

		try {
			if (mBuckets.containsKey(aKey)) {
				final long aPageID = mBuckets.get(aKey);

				// The page reader is opened eagerly, and each computeNext decodes one record until
				// the page is consumed; a key with no bucket gives an empty iteration without
				// touching the disk.
				final ByteReader aReader = mData.getPage(aPageID).read();
				return new AbstractIteration<Solution, OperatorException>() {

					@Override
					protected Solution computeNext() throws OperatorException {
						try {
							if (!ByteReaders.isConsumed(aReader)) {
								return read(mSolnSize, aReader);
							}
							else {
								return endOfData();
							}
						} catch (IOException e) {
							throw new OperatorException(e);
						}
					}
				};
			}
			else {
				return Iterations.emptyIteration();
			}
		}
		catch (IOException e) {
			throw new OperatorException(e);
		}
	}

	@Override
	public boolean contains(Solution theSolution) throws OperatorException {
		SolutionKey aKey = SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSolution);

		try {
			if (mBuckets.containsKey(aKey)) {
				// Only the bucket for this key is scanned, linearly; other pages are never read.
				long aPageID = mBuckets.get(aKey);

				ByteReader aReader = mData.getPage(aPageID).read();
				Solution aSoln;
				while(!ByteReaders.isConsumed(aReader)) {
					aSoln = read(mSolnSize, aReader);
					if (aSoln.equals(theSolution)) {
						return true;
					}
				}
			}

			return false;
		} catch (IOException e) {
			throw new OperatorException(e);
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

	@Override
	public void close() throws OperatorException {
		try {
			// The directory is deleted in the finally even when closing the page manager throws,
			// and a failed delete is only logged at debug level.
			mData.close();
		}
		catch (IOException e) {
			throw new OperatorException(e);
		}
		finally {
			try {
				FileUtils.deleteDirectory(mFile);
			}
			catch (IOException e) {
				LOGGER.debug("Could not delete temporary directory containing a disk hash table", e);
			}
		}
	}

	@Override
	public Iteration<Solution, OperatorException> iteration() throws OperatorException {
		return new AbstractIteration<Solution, OperatorException>() {

			// Walks the buckets in map order, starting from an empty reader so the first call
			// loads the first page.
			private Iterator<Map.Entry<SolutionKey, Long>> mIter = mBuckets.entrySet().iterator();

			private ByteReader mReader = ByteReaders.empty();

			@Override
			protected Solution computeNext() throws OperatorException {
				try {
					boolean aConsumed = ByteReaders.isConsumed(mReader);
					// Whenever the current reader is consumed, the loop loads the next bucket's
					// page and checks again, so a page with no records is skipped. For example,
					// with the reader consumed and two buckets left, one pass loads the next page
					// and the following pass returns its first record.
					while (mIter.hasNext() || !aConsumed) {
						if (!aConsumed) {
							return read(mSolnSize, mReader);
						}
						else {
							mReader = mData.getPage(mIter.next().getValue()).read();
						}

						aConsumed = ByteReaders.isConsumed(mReader);
					}

					return endOfData();
				} catch (IOException e) {
					throw new OperatorException(e);
				}
			}
		};
	}

	public static SolutionTableBuilder builder(int[] theKeys, final boolean theGroupify) {
		return builder(Files.createTempDir(), theKeys, theGroupify);
	}

	/**
	 * The builder's directory comes from Guava's createTempDir, and the built table's close
	 * deletes it.
	 */
	public static SolutionTableBuilder orderedBuilder(int theKeysSize) {
		return orderedBuilder(Files.createTempDir(), theKeysSize);
	}

	public static SolutionTableBuilder orderedBuilder(File theDir, int theKeysLength) {
		Preconditions.checkArgument(theDir.isDirectory(), "File *must* be a directory");
		if (!theDir.exists() && !theDir.mkdirs()) {
			throw new IllegalArgumentException("Directory does not exist and cannot be created");
		}

		// Ordered builders always groupify and keep key insertion order. A key length of 1 funnels
		// attribute 0 through the one-key sink; longer keys funnel all attributes through a sink
		// sized to the key length.
		if (theKeysLength == 1) {
			return new Builder(theDir, SolutionKeySinks.one(), SolutionFunnels.of(0), true, true);
		}
		else {
			return new Builder(theDir, SolutionKeySinks.many(theKeysLength), SolutionFunnels.all(), true, true);
		}
	}

	public static SolutionTableBuilder builder(File theDir, int[] theKeys, final boolean theGroupify) {
		Preconditions.checkArgument(theDir.isDirectory(), "File *must* be a directory");
		if (!theDir.exists() && !theDir.mkdirs()) {
			throw new IllegalArgumentException("Directory does not exist and cannot be created");
		}

		// With no key attributes and groupify set, every attribute is funneled and the buckets are
		// unordered; without groupify this case is rejected.
		if (theKeys.length == 0) {
			if (theGroupify) {
				return new Builder(theDir, SolutionKeySinks.of(theKeys.length), SolutionFunnels.all(), true, false);
			}
			else {
				// This isn't implemented
				throw new IllegalArgumentException();
			}
		}
		else if (theKeys.length == 1) {
			// For one or more key attributes, only those attributes are funneled, buckets keep
			// insertion order, and groupify is passed through as given.
			return new Builder(theDir, SolutionKeySinks.of(theKeys.length), SolutionFunnels.of(theKeys), theGroupify, true);
		}
		else {
			return new Builder(theDir, SolutionKeySinks.of(theKeys.length), SolutionFunnels.of(theKeys), theGroupify, true);
		}
	}

	public static final class Builder implements SolutionTableBuilder {

		private final File mDir;

		private final SolutionKeySink mKeySink;

		private final SolutionFunnel mSolutionFunnel;

		/**
		 * Set by build; once true, close leaves the page manager and directory to the built table.
		 */
		private boolean mBuilt = false;

		/**
		 * When true, add rejects a solution equal to one already stored in its bucket.
		 */
		private final boolean mGroupify;

		private final boolean mOrdered;

		private long mSize = 0;

		private int mSolnSize;

		private PageManager mPageManager;

		private Map<SolutionKey, Long> mTable;

		public Builder(File theFile, SolutionKeySink theKeySink, SolutionFunnel theSolutionFunnel, boolean theGroupify, boolean theOrdered) {
			mDir = theFile;
			mKeySink = theKeySink;
			mSolutionFunnel = theSolutionFunnel;
			mGroupify = theGroupify;
			mOrdered = theOrdered;
		}

		@Override
		public boolean add(Solution theSolution) throws OperatorException {
			Preconditions.checkArgument(theSolution != null, "Cannot add a null solution");

			// Setup waits for the first solution, which fixes the width and creates the map and
			// page manager, so a builder that never gets a solution never creates the bucket file.
			if (mTable == null) {
				mSolnSize = theSolution.size();
				try {
					if (mOrdered) {
						mTable = Maps.<SolutionKey, Long>newLinkedHashMap();
					}
					else {
						mTable = Maps.<SolutionKey, Long>newHashMap();
					}

					// The bucket file is sized at 250 MiB, and its pages are twice the default
					// disk page size.
					mPageManager = new PageManagerBuilder()
						.fileName("buckets")
						.fileSize(1024L * 1024L * 250L)
						.pageSize(2 * DiskOptions.PAGESIZE.getDefaultValue())
						.multiPage()
						.build(new DiskDirectory(mDir, new ChannelFile.Factory()));
				}
				catch (IOException e) {
					// On setup failure the builder closes itself, which also deletes the
					// directory, before rethrowing.
					close();
					throw new OperatorException(e);
				}
			} else {
				if (mSolnSize != theSolution.size()) {
					throw new IllegalArgumentException("Cannot add mismatched solutions");
				}
			}

			SolutionKey aKey = SolutionKeySinks.keyFor(mKeySink, mSolutionFunnel, theSolution);

			try {
				// A new key gets its own page, and the writer is flushed so the record is on the
				// page before any later read of it.
				if (!mTable.containsKey(aKey)) {
					Page aPage = mPageManager.newPage();

					mTable.put(aKey, aPage.getID());

					PageByteWriter aWriter = aPage.write();

					write(theSolution, aWriter);

					aWriter.flush();

					mSize++;

					return true;
				}
				else {
					long aPageID = mTable.get(aKey);
					Page aPage = mPageManager.getPage(aPageID);

					boolean found = false;
					// The groupify check is a linear scan of the bucket, so adding n solutions
					// under one key costs on the order of n squared record reads.
					if (mGroupify) {
						ByteReader aReader = aPage.read();
						Solution aSoln;
						while(!ByteReaders.isConsumed(aReader)) {
							aReader.getPosition();
							aSoln = read(mSolnSize, aReader);
							if (theSolution.equals(aSoln)) {
								found = true;
								break;
							}
						}
					}

					if (found && mGroupify) {
						return false;
					}

					// Without groupify, or when no equal record was found, the solution is
					// appended after the bucket's existing records.
					mSize++;

					PageByteWriter aWriter = aPage.append();

					write(theSolution, aWriter);

					aWriter.flush();

					return true;
				}
			}
			catch (IOException e) {
				throw new OperatorException(e);
			}
		}

		@Override
		public SolutionTable build() throws OperatorException {
			// mBuilt is set in the finally, so even a failed build blocks a second attempt and
			// stops close from deleting the directory.
			Preconditions.checkState(!mBuilt, "Cannot build table more than once");
			try {
				if (mTable == null) {
					// With no solutions added there is no page manager or map, so an empty table
					// from SolutionTables is returned instead.
					return SolutionTables.empty();
				}
				else {
					// Ownership of the page manager and the directory passes to the table, and its
					// close releases both.
					return new DiskSolutionTable(mDir, mKeySink, mSolutionFunnel, mSize, mSolnSize, mTable, mPageManager);
				}
			}
			finally {
				mBuilt = true;
			}
		}

		@Override
		public void close() throws OperatorException {
			if (!mBuilt) {
				CloseableCloser aCloser = CloseableCloser.create();

				aCloser.register(mPageManager);

				try {
					aCloser.close();
				}
				catch (Exception e) {
					throw new OperatorException(e);
				}

				try {
					FileUtils.deleteDirectory(mDir);
				}
				catch (IOException e) {
					LOGGER.debug("Could not delete temporary directory containing a disk hash table for a builder", e);
				}
			}
		}
	}

	/**
	 * Writes the multiplicity first and then each value, an order that read below must mirror; a
	 * solution of width 3 takes 4 longs, or 32 bytes.
	 */
	private static void write(Solution theSoln, ByteWriter theWriter) throws IOException {
		theWriter.writeLong(theSoln.getMultiplicity());
		for (int i = 0; i < theSoln.size(); i++) {
			theWriter.writeLong(theSoln.get(i));
		}
	}

	/**
	 * The width comes from the table, not from the data, so reading with a different width would
	 * misalign every later record in the page.
	 */
	private static Solution read(final int theWidth, final ByteReader theReader) throws IOException {
		final long aMult = theReader.readLong();

		long[] aValues = new long[theWidth];
		for (int i = 0; i < theWidth; i++) {
			aValues[i] = theReader.readLong();
		}

		return Solutions.create(aValues, aMult);
	}
}
