package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.openrdf.model.Namespace;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Base class providing tests for {@link com.selrobex.drasator.index.Index} implementations.</p>
 *
 */
public abstract class AbstractIndexTests {
	protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndexTests.class);

	/**
	 * Test values
	 */
	protected static final Quad one = Quads.create(1, 1, 1);

	protected static final Quad two = Quads.create(1, 1, 2);

	protected static final Quad three = Quads.create(2, 1, 1);

	protected static final Quad four = Quads.create(2, 1, 2);

	protected static final Quad five = Quads.create(1, 1, 3);
	protected static final Quad[] mElements = { one, two, three };

	protected static final Quad[] mAllElements = { one, two, three, four, five };

	// the test environment has to be set up before the option defaults are read
	static {
		TestEnvironment.setUp();
	}

	/**
	 * Reads option defaults, so it depends on the static block above having already run. Java runs
	 * static initializers top to bottom, so keep that block first.
	 */
	protected static final Metadata MEM_LOADER_OPTIONS = IndexOptions.memoryDefaults().set(IndexOptions.PERSIST,
			false).set(IndexOptions.STATS_UPDATE_DB_MIN_SIZE, 0L).immutable();

	protected static final Metadata MEM_LOADER_PERSISTABLE_OPTIONS = IndexOptions.memoryDefaults().set(IndexOptions.PERSIST, true).immutable();

	protected static final Metadata DISK_LOADER_OPTIONS = DiskOptions.defaults().set(IndexOptions.STATS_UPDATE_DB_MIN_SIZE, 0L).immutable();

	private final ExtendedBulkLoader mLoaderProvider;

	/**
	 * One wrapper is reused for the whole test class. It holds at most one delegate loader and one
	 * built index at a time, and clean() must run before either is replaced.
	 */
	protected class ExtendedBulkLoader implements IndexBulkLoader {
		protected Metadata mDefaultOptions;

		private IndexBulkLoader mDelegate;

		private Index mOpenIndex;

		private final Optional<PrintStream> progressOut = Optional.absent();

		protected ExtendedBulkLoader(final Metadata theOptions) {
			mDefaultOptions = theOptions.copy().immutable();
		}

		public void createLoader(final Metadata extraOptions) throws Exception {
			// Throws IllegalStateException if a delegate already exists, so clean() has to come
			// first.
			Preconditions.checkState(mDelegate == null, "Cannot build a new loader without cleaning first");

			final Metadata theFinalOptions = MetaProperties.combine(mDefaultOptions, extraOptions);
			// Name and home are set after combining, so they always point at the test directory
			// whatever the extra options say.
			theFinalOptions.set(DatabaseOptions.NAME, IndexTestUtils.DIRECTORY.getName());
			theFinalOptions.set(IndexOptions.HOME, IndexTestUtils.DIRECTORY);

			// An unlimited limit is filled in only when neither the defaults nor the extras set
			// one.
			if (!theFinalOptions.contains(IndexLimit.KEY)) {
				theFinalOptions.set(IndexLimit.KEY, IndexLimit.UNLIMITED);
			}

			// Memory or disk is decided by the defaults alone, so extra options cannot switch the
			// kind of loader.
			if (IndexOptions.isMemory(mDefaultOptions)) {
				mDelegate = TestUtil.getLoaderFactory().createMemIndexBulkLoader(theFinalOptions);
			}
			else {
				mDelegate = TestUtil.getLoaderFactory().createDiskIndexBulkLoader(theFinalOptions);
			}
		}

		public void clean() throws Exception {
			if (mOpenIndex != null) {
				// The open index is closed before the test directory is cleaned.
				mOpenIndex.close();
			}
			mOpenIndex = null;
			mDelegate = null;
			IndexTestUtils.clean();
		}

		@Override
		public MappingDictionaryBuilder getMappings() {
			// The delegating methods need createLoader() to have run first. With no delegate they
			// fail with NullPointerException.
			return mDelegate.getMappings();
		}

		@Override
		public Metadata getOptions() {
			return mDelegate.getOptions();
		}

		@Override
		public void add(final long theSubject, final long thePredicate, final long theObject, final long theContext) throws IOException {
			mDelegate.add(theSubject, thePredicate, theObject, theContext);
		}

		@Override
		public void add(final BufferList<Quad> theList) throws IOException {
			mDelegate.add(theList);
		}

		@Override
		public Index build()
				throws IndexException {
			// Only one index can be built per loader. The built index is kept so clean() can close
			// it.
			Preconditions.checkState(mOpenIndex == null, "Cannot build an index without cleaning the loader first");

			return mOpenIndex = mDelegate.build();
		}

		@Override
		public void addNamespace(final String prefix, final String uri) {
			mDelegate.addNamespace(prefix, uri);
		}

		@Override
		public Iterable<Namespace> getNamespaces() {
			return mDelegate.getNamespaces();
		}

		@Override
		public Optional<PrintStream> getProgressOutput() {
			// This is always absent, so the tests write no progress output.
			return progressOut;
		}
	}


	public AbstractIndexTests(final Metadata theDefaultOptions) {
		mLoaderProvider = new ExtendedBulkLoader(theDefaultOptions);
	}

	protected IndexBulkLoader createLoader() throws Exception {
		return createLoader(Metadata.empty());
	}

	protected IndexBulkLoader createLoader(final Metadata extraOptions) throws Exception {
		// Cleaning first closes any index built by an earlier call and empties the test directory,
		// so only one index is live at a time.
		mLoaderProvider.clean();
		mLoaderProvider.createLoader(extraOptions);
		return mLoaderProvider;
	}

	protected Index create(final Quad... theElements) throws Exception {
		final IndexBulkLoader builder = createLoader();

		// With no elements this builds an empty index.
		for (final Quad t : theElements) {
			builder.add(t.getX(), t.getY(), t.getZ(), t.getContext());
		}

		return builder.build();
	}

	@Before
	public void before() throws Exception {
		mLoaderProvider.clean();
	}

	@After
	public void after() throws Exception {
		mLoaderProvider.clean();
	}

	/**
	 * Remove the triple values given from the writer.
	 *
	 * @param theWriter
	 * @param theTriples
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	public void remove(final IndexWriter theWriter, final Quad... theTriples) throws IndexException {
		theWriter.remove().values(theTriples).finish();
	}

	/**
	 * Add the triple values given from the writer
	 *
	 * @param theWriter
	 * @param theTriples
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	public void add(final IndexWriter theWriter, final Quad... theTriples) throws IndexException {
		theWriter.add().values(theTriples).finish();
	}

	/**
	 * Remove the triple values given from the index using the connection given
	 *
	 * @param theConn
	 * @param theTriples
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	public void remove(final IndexConnection theConn, final Quad... theTriples) throws IndexException {
		final IndexWriter theWriter = theConn.getWriter();
		// Each call begins, writes, commits and closes its own writer in that order, so every call
		// is a separate commit.
		theWriter.begin();
		remove(theWriter, theTriples);
		theWriter.commit();
		theWriter.close();
	}

	/**
	 * Add the triple values given from the index using the connection given
	 *
	 * @param theConn
	 * @param theTriples
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	public void add(final IndexConnection theConn, final Quad... theTriples) throws IndexException {
		final IndexWriter theWriter = theConn.getWriter();
		theWriter.begin();
		add(theWriter, theTriples);
		theWriter.commit();
		theWriter.close();
	}

	/**
	 * Remove the triple values given from the index, using an IndexConnection which will be closed after the remove
	 *
	 * @param theIndex
	 * @param theTriples
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	public void remove(final Index theIndex, final Quad... theTriples) throws IndexException {
		final IndexConnection theConn = theIndex.openConnection();
		remove(theConn, theTriples);
		theConn.close();
	}

	/**
	 * Add the triple values given from the index, using an IndexConnection which will be closed after the add
	 *
	 * @param theIndex
	 * @param theTriples
	 * @throws com.selrobex.drasator.index.IndexException
	 */
	public void add(final Index theIndex, final Quad... theTriples) throws IndexException {
		final IndexConnection theConn = theIndex.openConnection();
		add(theConn, theTriples);
		theConn.close();
	}

	/**
	 * Wait for the stats to be updated.
	 *
	 * This will wait for the stats instance retrieved from  <code>aIndex.getStatistics()</code>
	 * to be replaced.
	 *
	 * @param aIndex the index to inspect for updated stats
	 * @param aStats the stats instance to wait for an updated version of
	 * @throws Exception if the stats were not updated within a second or the thread was interrupted
	 */
	protected void waitForStatsUpdate(Index aIndex, SelectivityStatistics aStats) throws Exception {
		final long aTime = System.currentTimeMillis();
		// The check is by identity, so this returns as soon as the index hands out a different
		// statistics object, even one with equal contents. It polls every 10 ms and throws
		// TimeoutException once more than 1000 ms have passed.
		while (aStats == aIndex.getStatistics()) {
			if (System.currentTimeMillis() - aTime > 1000) {
				throw new TimeoutException("Stats update timed out");
			}
			Thread.sleep(10L);
		}
	}
}
