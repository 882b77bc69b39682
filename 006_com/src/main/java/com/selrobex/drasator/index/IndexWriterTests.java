/*
 * Runs JUnit tests of transactional index writes once per configuration that config() supplies:
 * memory or disk storage, each with the diff index turned on or off. Most tests build an index
 * from fixture quads and open a connection. They take its writer, call begin(), apply adds,
 * removes or clear(), and end with commit() or rollback(). IndexTestUtils.assertIndexEquals then
 * checks either the connection or writer reader (which sees pending changes) or the Index itself
 * (which sees only committed data). Connections and the index are closed in finally blocks. Tests
 * with several connections or threads check isolation, interleaved commits and concurrent
 * rollback, and the random tests print their seed to stderr so a failing run can be replayed.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.utils.PolySuite;
import com.google.common.collect.Sets;

import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * PolySuite runs every test method once per entry of the Configuration that config() returns,
 * handing that entry's value to the constructor.
 */
@RunWith(PolySuite.class)
public class IndexWriterTests extends AbstractIndexTests{

	/**
	 * Builds the four named option sets. The Diff variants set DIFF_INDEX_MIN_LIMIT to 0 and the
	 * others to -1. Both Disk variants also set UPDATE_BUFFER_SIZE to 100, which
	 * queryUncommittedWothDuplicates reads back. Settings are applied to copy() results rather
	 * than directly to MEM_LOADER_OPTIONS or DISK_LOADER_OPTIONS.
	 */
	@PolySuite.Config
	public static PolySuite.Configuration config() throws Exception {
		final Metadata enableDiffIndex = Metadata.create().set(IndexOptions.DIFF_INDEX_MIN_LIMIT,0);
		final Metadata disableDiffIndex = Metadata.of(IndexOptions.DIFF_INDEX_MIN_LIMIT,-1);
		final Metadata diskOptions = Metadata.of(DiskOptions.UPDATE_BUFFER_SIZE,100);
		// Flat array of name/options pairs: the name sits at an even slot and its options at the
		// next slot. So size() is 8/2 = 4, and index 1 maps to name aParams[2] "Disk-Diff" and
		// options aParams[3]. Adding a configuration means appending exactly two elements.
		final Object[] aParams = new Object[]{
			"Mem-Diff",MEM_LOADER_OPTIONS.copy().setAll(enableDiffIndex),
			"Disk-Diff",DISK_LOADER_OPTIONS.copy().setAll(enableDiffIndex).setAll(diskOptions),
			"Mem",MEM_LOADER_OPTIONS.copy().setAll(disableDiffIndex),
			"Disk",DISK_LOADER_OPTIONS.copy().setAll(disableDiffIndex).setAll(diskOptions)
		};
		return new PolySuite.Configuration() {
			public int size() {
				return aParams.length/2;
			}

			@Override
			public Object getTestValue(int theIndex) {
				return aParams[theIndex*2+1];
			}
			
			@Override
			public String getTestName(int theIndex) {
	
				return aParams[theIndex*2].toString();
			}
	
		};
	}
	
	/**
	 * Receives the Metadata that getTestValue returned for the configuration currently being run.
	 */
	public IndexWriterTests(Metadata theOptions) {
		super(theOptions);
	}
	
	/**
	 * four is added twice and one is already present, yet after commit each quad appears once.
	 * This shows duplicates within a transaction and against existing data collapse.
	 */
	@Test
	public void addWithDuplicates() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter aWriter = conn.getWriter();
			aWriter.begin();

			add(aWriter, four, one, four);

			aWriter.commit();

			IndexTestUtils.assertIndexEquals(index, one, two, three, four);
		}
		finally {
			conn.close();
			IndexUtils.closeQuietly(index);
		}
	}
	
	/**
	 * Adds only quads the tests expect to be already present, so the commit must leave the index
	 * unchanged.
	 */
	@Test
	public void addOnlyDuplicates() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter aWriter = conn.getWriter();
			aWriter.begin();

			add(aWriter, two, three);

			aWriter.commit();

			IndexTestUtils.assertIndexEquals(index, mElements);
		}
		finally {
			conn.close();
			IndexUtils.closeQuietly(index);
		}
	}

	/**
	 * Removing one, two and three is expected to leave the committed index empty.
	 */
	@Test
	public void removeAll() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			remove(writer, one, two, three);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index);
		}
		finally {
			conn.close();
			IndexUtils.closeQuietly(index);
		}
	}
	
	/**
	 * Adding present quads and removing absent ones (four, five) in one transaction is expected to
	 * be a no-op.
	 */
	@Test
	public void mixedAddRemoveNoChanges() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			add(writer, one);

			remove(writer, four);

			add(writer, two);

			remove(writer, five);

			add(writer, three);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, mElements);
		}
		finally {
			conn.close();
			IndexUtils.closeQuietly(index);
		}
	}
	
	/**
	 * Each pair cancels within the transaction: remove-then-add keeps an existing quad, and
	 * add-then-remove drops the new quad four. The last operation on a quad decides its state.
	 */
	@Test
	public void mixedReAdds() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			remove(writer, three);

			add(writer, three);

			remove(writer, two);

			add(writer, two);

			remove(writer, one);

			add(writer, one);

			remove(writer, one);

			add(writer, one);

			add(writer, four);

			remove(writer, four);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, mElements);
		}
		finally {
			conn.close();
			IndexUtils.closeQuietly(index);
		}
	}
	
	/**
	 * Two connections hold open transactions at the same time. Both commits of disjoint additions
	 * must survive, so the second commit must not discard the first one's change to the same
	 * index.
	 */
	@Test
	public void mixedCommits() throws Exception {
		Index aIndex = create(one,three);

		IndexConnection aConn1 = aIndex.openConnection();

		IndexConnection aConn2 = aIndex.openConnection();
		
		try {
			IndexWriter aWriter1 = aConn1.getWriter(),
						aWriter2 = aConn2.getWriter();
			
			aWriter1.begin();
			aWriter2.begin();
			
			add(aWriter1, two);
			
			add(aWriter2, four);
			
			aWriter1.commit();
			
			aWriter2.commit();
			
			IndexTestUtils.assertIndexEquals(aIndex, one, two, three, four);
		}
		finally {

			IndexUtils.closeQuietly(aConn1);
			IndexUtils.closeQuietly(aConn2);

			IndexUtils.closeQuietly(aIndex);
		}
	}
	
	/**
	 * clear() empties the connection's view, including the pending four and five, while the index
	 * keeps mElements until commit. index.close() sits after the finally, so it runs only if the
	 * test body succeeds.
	 */
	@Test
	public void clear() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			add(writer, four, five);

			writer.clear();
			IndexTestUtils.assertIndexEquals(conn);
			IndexTestUtils.assertIndexEquals(index, mElements);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index);
			Assert.assertEquals(0, conn.getReader().size());
		}
		finally {
			conn.close();
		}

		index.close();
	}
	
	/**
	 * Same as clear() but on data committed by an earlier transaction of the same writer, so
	 * clear() must also wipe committed additions.
	 */
	@Test
	public void clearAfterAdd() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			add(writer, four, five);

			writer.commit();
			IndexTestUtils.assertIndexEquals(index, mAllElements);

			writer.begin();
			writer.clear();
			IndexTestUtils.assertIndexEquals(conn);
			IndexTestUtils.assertIndexEquals(index, mAllElements);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index);
			Assert.assertEquals(0, conn.getReader().size());
		}
		finally {
			conn.close();
		}

		index.close();
	}
	
	/**
	 * A rollback undoes a pending clear(). The later block opens a fresh connection on the
	 * committed, emptied index and checks that new adds land on the empty state, giving just four
	 * and five.
	 */
	@Test
	public void clearAndRollback() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			add(writer, four, five);
			writer.clear();
			IndexTestUtils.assertIndexEquals(conn);
			IndexTestUtils.assertIndexEquals(index, mElements);

			writer.rollback();

			IndexTestUtils.assertIndexEquals(index, mElements);

			writer.begin();

			add(writer, four, five);
			writer.clear();

			writer.commit();

			IndexTestUtils.assertIndexEquals(index);
			Assert.assertEquals(0, conn.getReader().size());
		}
		finally {
			conn.close();
		}

		conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			add(writer, four, five);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, four, five);
		}
		finally {
			conn.close();
		}

		index.close();
	}
	
	/**
	 * Operations after clear() apply to the empty state. Adds of one, four and two followed by
	 * removes of one and three (three is already cleared) leave two and four, hence size 2. The
	 * first round is rolled back to prove none of it leaked.
	 */
	@Test
	public void clearAndUpdate() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			writer.clear();
			add(writer, one, four);
			add(writer, two);

			remove(writer, one, three);
			IndexTestUtils.assertIndexEquals(conn, two, four);
			IndexTestUtils.assertIndexEquals(index, mElements);
			writer.rollback();

			IndexTestUtils.assertIndexEquals(index, mElements);

			writer.begin();

			writer.clear();

			add(writer, one, four);
			add(writer, two);

			remove(writer, one, three);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, two, four);
			Assert.assertEquals(2, conn.getReader().size());
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * A transaction with no changes must commit without altering the index.
	 */
	@Test
	public void emptyCommit() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, mElements);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * create() with no quads builds an empty index, and an empty commit on it must still succeed.
	 */
	@Test
	public void emptyKBAndCommit() throws Exception {
		Index index = create();
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			writer.commit();

			IndexTestUtils.assertIndexEquals(index);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	@Test
	public void addNoDuplicates() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();

		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			add(writer, four, five);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, one, two, three, four, five);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	@Test
	public void addWithDuplicatesNoChanges() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			add(writer, one);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, mElements);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * Removing quads that were never present must not change anything.
	 */
	@Test
	public void removeNone() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			remove(writer, four, five);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, mElements);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * Removing the same quad again within a transaction is harmless: one and two go, three stays.
	 */
	@Test
	public void removeMultipleTimes() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			remove(writer, one, two, one, two);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, three);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * Trace: remove one, add four, remove two, add five, remove three. Only four and five remain.
	 */
	@Test
	public void mixedAddRemove() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			remove(writer, one);

			add(writer, four);

			remove(writer, two);

			add(writer, five);

			remove(writer, three);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, four, five);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * The writer's reader reflects each pending add or remove immediately in the SPO ternary
	 * index, before commit.
	 */
	@Test
	public void mixedAddRemoveContains() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			Assert.assertTrue(writer.getReader().getTernaryIndex(IndexOrder.SPO).contains(one));
			remove(writer, one);
			Assert.assertFalse(writer.getReader().getTernaryIndex(IndexOrder.SPO).contains(one));
			
			Assert.assertFalse(writer.getReader().getTernaryIndex(IndexOrder.SPO).contains(four));
			add(writer, four);
			Assert.assertTrue(writer.getReader().getTernaryIndex(IndexOrder.SPO).contains(four));

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, two, three, four);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * Trace ends empty. four and five are added then removed, all three originals are removed (one
	 * twice), four is added and removed, and five is added twice and then removed once, which is
	 * enough to drop it.
	 */
	@Test
	public void mixedAddRemove2() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			add(writer, four);

			add(writer, five);

			remove(writer, five);

			remove(writer, four);

			remove(writer, three);

			remove(writer, two);

			remove(writer, one);

			remove(writer, one);

			add(writer, four);

			add(writer, five);

			remove(writer, four);

			add(writer, five);

			remove(writer, five);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * One writer is reused for three consecutive transactions, each started with begin() after the
	 * previous commit, and each one builds on the state the previous commit left.
	 */
	@Test
	public void mixedAddRemove3() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			remove(writer, two);

			add(writer, four);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, one, three, four);

			writer.begin();

			add(writer, two);

			remove(writer, four);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, one, two, three);

			writer.begin();

			add(writer, five);

			remove(writer, one);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, two, three, five);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * The seed comes from the clock and is printed, so a failure can be rerun with the same seed.
	 * The 100 transactions run on one index, each with r.nextInt(100), that is 0 to 99, random
	 * operations.
	 */
	@Test
	public void randomAddsRemoves() throws Exception {
		Index index = create(mElements);

		long seed = System.currentTimeMillis();
		System.err.println("randomAddsRemoves.seed = " +seed);
		Random r = new Random(seed);

		for (int i = 0; i < 100; i++) {
			LOGGER.debug("// Run " + i);
			randomAddsRemoves("Iteration " + i + " Seed: " + seed, index, r, r.nextInt(100));
		}

		index.close();
	}

	/**
	 * Applies random adds and removes in one transaction while mirroring them in a HashSet. It
	 * then compares the connection before commit and the index after commit against that set.
	 * theSize may be 0, which exercises an empty commit.
	 */
	private void randomAddsRemoves(String msg, Index theIndex, Random theRandom, int theSize) throws Exception {
		IndexConnection c = theIndex.openConnection();
		try {
			IndexWriter writer = c.getWriter();
			writer.begin();
			
			// The debug lines emit the operations as a replayable script alongside the seed.
			LOGGER.debug("IndexConnection c = theIndex.openConnection();");
			LOGGER.debug("c.begin();");
	
			// The expected set starts from what Indexes.find returns on the connection's reader
			// before any change in this transaction.
			Set<Quad> set = Sets.newHashSet(Indexes.find(c.getReader(), 0, 0, 0, -2));
	
			for (int i = 0; i < theSize; i++) {
				int index = theRandom.nextInt(mAllElements.length);
				Quad t = mAllElements[index];
	
				// HashSet add and remove are idempotent, so the mirror expects duplicate adds and
				// removes of absent quads to leave the index unchanged, as in the fixed tests
				// above.
				if (theRandom.nextBoolean()) {
					LOGGER.debug("add(c, mAllElements[" + index + "]);");
					
					add(writer, t);
					set.add(t);
				}
				else {
					LOGGER.debug("remove(c, mAllElements[" + index + "]);");
					
					remove(writer, t);
					set.remove(t);
				}
			}
	
			LOGGER.debug("// Expected " + set);
			
			// msg carries the iteration and seed into any failure. The same expected array is
			// checked against the uncommitted connection view here and against the committed index
			// after commit().
			IndexTestUtils.assertIndexEquals(msg, c, set.toArray(new Quad[set.size()]));
	
			LOGGER.debug("c.commit();");
			
			writer.commit();
	
			IndexTestUtils.assertIndexEquals(msg, theIndex, set.toArray(new Quad[set.size()]));
		}
		finally {
			c.close();
		}
	}
	
	/**
	 * Runs 10 rounds of 5 threads. Each thread gets r.nextInt(100) updates and its own seed drawn
	 * from the master seed, so the whole run depends only on the printed seed.
	 */
	@Test
	public void randomAddsRemovesMultithreaded() throws Exception {
		Index aIndex = create(mElements);
		
		long seed = System.currentTimeMillis();
		System.err.println("randomAddsRemovesMultithreaded.seed = " +seed);
		Random r = new Random(seed);
		
		int threadCount = 5,
			iterationCount = 10,
			updateSize = 100;
		
		RandomIndexChangeThread[] threads;
		for (int i = 0; i < iterationCount; i++) {
			threads = new RandomIndexChangeThread[threadCount];
			for (int j = 0; j < threadCount; j++) {
				threads[j] = new RandomIndexChangeThread(aIndex, r.nextInt(updateSize), r.nextLong());
				threads[j].start();
			}
			// All threads of a round are joined before any error is inspected, and the next round
			// starts only after that, so rounds never overlap.
			for (int j = 0; j < threadCount; j++) {
				threads[j].join();
			}
			
			for (int j = 0; j < threadCount; j++) {
				// A thread reports failure through its error field. A non-null value fails the
				// test with the master seed and thread number.
				Assert.assertNull("Seed: " + seed + " Thread: " + j + "Error: " + threads[j].error, threads[j].error);
			}
		}
		aIndex.close();
	}

	/**
	 * Removals pending in an open transaction must stay invisible through the Index until commit.
	 */
	@Test
	public void isolation() throws Exception {
		Index index = create(mElements);

		IndexTestUtils.assertIndexEquals(index, mElements);

		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			remove(writer, one, two);

			// Test isolation
			IndexTestUtils.assertIndexEquals(index, mElements);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, three);
		}
		finally {
			conn.close();
			index.close();
		}
	}

	/**
	 * Two transactions are rolled back, the second after checking its pending view. The third
	 * removes one and re-adds it, so with four and five added the commit yields mAllElements.
	 */
	@Test
	public void rollback() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			remove(writer, one, two);
			add(writer, four, five);

			writer.rollback();

			IndexTestUtils.assertIndexEquals(index, mElements);
			writer.begin();

			remove(writer, one, two);
			add(writer, four, five);
			IndexTestUtils.assertIndexEquals(conn, three, four, five);

			writer.rollback();

			IndexTestUtils.assertIndexEquals(index, mElements);
			writer.begin();

			add(writer, four, five);
			remove(writer, one);
			add(writer, one);

			writer.commit();

			IndexTestUtils.assertIndexEquals(index, mAllElements);
		}
		finally {
			conn.close();
			index.close();
		}
	}

	/**
	 * Uses the add overload that takes the Index directly rather than a writer.
	 */
	@Test
	public void simpleAdd() throws Exception {
		Index index = create();
		add(index, mElements);
		IndexTestUtils.assertIndexEquals(index, mElements);
		index.close();
	}

	/**
	 * Builds 1000 distinct quads, Quads.create(i, 1, 1) for i from 0 to 999. It commits the same
	 * batch in 10 separate transactions, and the index must still hold exactly those 1000 after
	 * each commit.
	 */
	@Test
	public void multipleDuplicates() throws Exception {
		Index index = create();

		int size = 1000;

		Quad[] triples = new Quad[size];
		for (int i = 0; i < size; i++) {
			triples[i] = Quads.create(i, 1, 1);
		}

		for (int i = 0; i < 10; i++) {
			IndexConnection conn = index.openConnection();
			try {
				IndexWriter writer = conn.getWriter();
				writer.begin();

				// Bulk form of the updater: values() queues the array and finish() ends the batch
				// before commit.
				writer.add().values(triples).finish();

				writer.commit();

				IndexTestUtils.assertIndexEquals("Iteration " + i, index, triples);
			}
			finally {
				conn.close();
			}
		}

		index.close();
	}

	/**
	 * A single quad fed 1000 times to one updater, in each of 10 transactions, must appear exactly
	 * once.
	 */
	@Test
	public void duplicatedElement() throws Exception {
		Index index = create();

		Quad triple = Quads.create(1, 1, 1);

		for (int i = 0; i < 10; i++) {
			IndexConnection conn = index.openConnection();
			try {
				IndexWriter writer = conn.getWriter();
				writer.begin();

				IndexUpdater<Quad> aAdder = writer.add();
				for (int j = 0; j < 1000; j++) {
					aAdder.value(triple);
				}
				aAdder.finish();

				writer.commit();

				IndexTestUtils.assertIndexEquals(index, triple);
			}
			finally {
				conn.close();
			}
		}

		index.close();
	}

	/**
	 * The connection shows pending changes while the Index shows the last commit. After commit
	 * both match, and so does writer.getReader(). After rollback the connection falls back to the
	 * last committed state.
	 */
	@Test
	public void queryUncommitted() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			IndexTestUtils.assertIndexEquals(conn, one, two, three);

			remove(writer, three);

			IndexTestUtils.assertIndexEquals(conn, one, two);
			IndexTestUtils.assertIndexEquals(index, one, two, three);

			add(writer, four);
			add(writer, five);

			IndexTestUtils.assertIndexEquals(conn, one, two, four, five);
			IndexTestUtils.assertIndexEquals(index, one, two, three);

			writer.commit();

			IndexTestUtils.assertIndexEquals(conn, one, two, four, five);
			IndexTestUtils.assertIndexEquals(index, one, two, four, five);
			IndexTestUtils.assertIndexEquals(writer.getReader(), one, two, four, five);
			writer.begin();

			remove(writer, one);
			add(writer, three);

			IndexTestUtils.assertIndexEquals(conn, two, three, four, five);
			IndexTestUtils.assertIndexEquals(index, one, two, four, five);

			writer.rollback();

			IndexTestUtils.assertIndexEquals(conn, one, two, four, five);
			IndexTestUtils.assertIndexEquals(index, one, two, four, five);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * Like queryUncommitted but with prepare() before commit or rollback. prepare() must not
	 * publish changes to the Index, and a prepared transaction can still be rolled back, then
	 * restarted and committed.
	 */
	@Test
	public void queryPrepared() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();

			IndexTestUtils.assertIndexEquals(conn, one, two, three);

			remove(writer, three);

			IndexTestUtils.assertIndexEquals(conn, one, two);
			IndexTestUtils.assertIndexEquals(index, one, two, three);

			add(writer, four);
			add(writer, five);
			writer.prepare();

			IndexTestUtils.assertIndexEquals(conn, one, two, four, five);
			IndexTestUtils.assertIndexEquals(index, one, two, three);

			writer.commit();

			IndexTestUtils.assertIndexEquals(writer.getReader(), one, two, four, five);
			IndexTestUtils.assertIndexEquals(conn, one, two, four, five);
			IndexTestUtils.assertIndexEquals(index, one, two, four, five);
			writer.begin();

			remove(writer, one);
			add(writer, three);
			writer.prepare();

			IndexTestUtils.assertIndexEquals(conn, two, three, four, five);
			IndexTestUtils.assertIndexEquals(index, one, two, four, five);

			writer.rollback();

			IndexTestUtils.assertIndexEquals(conn, one, two, four, five);
			IndexTestUtils.assertIndexEquals(index, one, two, four, five);
			writer.begin();
			
			remove(writer, one);
			add(writer, three);
			writer.commit();
			
			IndexTestUtils.assertIndexEquals(conn, two, three, four, five);
			IndexTestUtils.assertIndexEquals(index, two, three, four, five);
		}
		finally {
			conn.close();
			index.close();
		}
	}
	
	/**
	 * conn1 adds one, which is already present, and conn2 removes one and commits first. conn1
	 * still sees one in its transaction. Its later commit is expected to leave one present, so the
	 * redundant add still takes effect.
	 */
	@Test
	public void conflictingChanges() throws Exception {
		Index index = create(one, two, three);
		IndexConnection conn1 = index.openConnection();
		IndexConnection conn2 = index.openConnection();
		IndexWriter aWriter1 = conn1.getWriter();
		IndexWriter aWriter2 = conn2.getWriter();
		try {
			aWriter1.begin();
			
			add(aWriter1, one);
			
			aWriter2.begin();

			remove(aWriter2, one);

			aWriter2.commit();

			IndexTestUtils.assertIndexEquals(index, two, three);
			IndexTestUtils.assertIndexEquals(conn1, one, two, three);

			aWriter1.commit();

			IndexTestUtils.assertIndexEquals(index, one, two, three);
		}
		finally {
			IndexUtils.closeQuietly(conn1);
			IndexUtils.closeQuietly(conn2);
		}

		index.close();
	}
	
	/**
	 * An iterator opened inside conn1's transaction keeps returning one, two and three after conn2
	 * removes all three and commits. A new connection opened afterwards sees the committed empty
	 * index.
	 */
	@Test
	public void externalChangeDuringIteration() throws Exception {
		Index index = create(one, two, three);

		IndexConnection conn1 = index.openConnection();
		IndexConnection conn2 = index.openConnection();
		IndexWriter aWriter1 = conn1.getWriter();
		IndexWriter aWriter2 = conn2.getWriter();
		try {
			aWriter1.begin();

			SkippingIterator<Quad> i = conn1.getReader().getTernaryIndex(IndexOrder.SPO).iterator();
			Assert.assertEquals(one, i.next());
			
			aWriter2.begin();
			remove(aWriter2, one, two, three);
			aWriter2.commit();

			Assert.assertEquals(two, i.next());
			Assert.assertEquals(three, i.next());

			Assert.assertFalse(i.hasNext());

			IndexTestUtils.assertIndexEquals(conn1, one, two, three);

			conn1.close();

			IndexConnection conn3 = index.openConnection();
			IndexTestUtils.assertIndexEquals(conn3);
			conn3.close();
		}
		finally {
			IndexUtils.closeQuietly(conn1);
			IndexUtils.closeQuietly(conn2);
			IndexUtils.closeQuietly(index);
		}
	}
	
	/**
	 * A commit replaces the IndexData held by the AbstractIndex. The old data must be closed once
	 * the writer is closed, but if the new data is an AggregateIndexData the old data stays open
	 * until optimize() runs.
	 */
	@Test
	public void autoClose() throws Exception {
		Index index = create(mElements);

		final IndexData aData = ((AbstractIndex) index).getData();

		IndexConnection conn = index.openConnection();
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();
			remove(writer, three);
			add(writer, four);
			add(writer, five);
			writer.commit();
			
			writer.close();
			
			IndexData aNewData = ((AbstractIndex) index).getData();
			Assert.assertNotSame(aData, aNewData);
			if (aNewData instanceof AggregateIndexData) {
				Assert.assertFalse(aData.isClosed());
				index.optimize();
			}

			// Waits 100 ms before checking, so the close is given that much time to happen after
			// close() or optimize() return.
			Thread.sleep(100);

			Assert.assertTrue(aData.isClosed());
		}
		finally {
			IndexUtils.closeQuietly(conn);
			IndexUtils.closeQuietly(index);
		}
	}
	
	/**
	 * Checks the values getSingleContext returns. It is -1 for the initial data and -2 after
	 * adding a quad with context 9. It stays -2 after a committed clear(), and becomes 8 once only
	 * a context-8 quad is added to the emptied index. Each value is checked on the writer's reader
	 * before commit and on the connection after.
	 */
	@Test
	public void getContext() throws Exception {
		Index index = create(mElements);
		IndexConnection conn = index.openConnection();
		try {
			Assert.assertEquals(-1, conn.getReader().getContextIndex().getSingleContext());
			IndexWriter aWriter = conn.getWriter();
			aWriter.begin();
			add(aWriter, Quads.create(9, 9, 9, 9));
			Assert.assertEquals(-2, aWriter.getReader().getContextIndex().getSingleContext());
			aWriter.commit();
			Assert.assertEquals(-2, conn.getReader().getContextIndex().getSingleContext());
			aWriter.begin();
			aWriter.clear();
			Assert.assertEquals(-2, aWriter.getReader().getContextIndex().getSingleContext());
			aWriter.commit();
			Assert.assertEquals(-2, conn.getReader().getContextIndex().getSingleContext());
			aWriter.begin();
			add(aWriter, Quads.create(8, 8, 8, 8));
			Assert.assertEquals(8, aWriter.getReader().getContextIndex().getSingleContext());
			aWriter.commit();
			Assert.assertEquals(8, conn.getReader().getContextIndex().getSingleContext());
		}
		finally {
			IndexUtils.closeQuietly(conn);
			IndexUtils.closeQuietly(index);
		}
	}

	/**
	 * Rolls back a prepared transaction from a DrasatorExecutor thread, with get() waiting for it
	 * to finish. An IndexException is only printed, so the isInTx assertion is what detects a
	 * failed rollback.
	 */
	@Test
	public void testRollbackFromDifferentThread() throws Exception {
		Index index = create();
		IndexConnection conn = index.openConnection();
		final IndexWriter aWriter = conn.getWriter();

		try {
			aWriter.begin();

			aWriter.add().values(mElements).finish();

			aWriter.prepare();

			DrasatorExecutor.execute(new Runnable() {
				public void run() {
					try {
						aWriter.rollback();
					} catch (IndexException e) {
						e.printStackTrace();
					}
				}
			}).get();

			Assert.assertFalse(((IndexWriterImpl)aWriter).isInTx());
		}
		finally {
			IndexUtils.closeQuietly(aWriter);

			IndexUtils.closeQuietly(conn);
			IndexUtils.closeQuietly(index);
		}
	}

	/**
	 * Each of 100 iterations races commit against rollback on two pool threads. Either call may
	 * fail depending on which runs first, so exceptions are swallowed. Both futures are awaited
	 * before the next begin(), and the test only checks that the final reader size is not
	 * negative.
	 */
	@Test
	public void testConcurrentRollback() throws Exception {
		final Index index = create();
		final IndexConnection conn = index.openConnection();
		final IndexWriter aWriter = conn.getWriter();

		Future<?> commitTask, rollbackTask;
		ExecutorService exec = Executors.newFixedThreadPool(2);
		try {
			int aIterationCount = 100;

			for (int i = 0; i < aIterationCount; i++) {
				aWriter.begin();

				aWriter.add().values(mElements).finish();

				final Runnable commit = new Runnable() {
					public void run() {
						try {
							aWriter.commit();
						}
						catch (Exception e) {

						}
					}
				};
				commitTask = exec.submit(commit);

				final Runnable rollback = new Runnable() {
					public void run() {
						try {
							aWriter.rollback();
						}
						catch (Exception e) {
							
						}
					}
				};
				rollbackTask = exec.submit(rollback);

				commitTask.get();
				rollbackTask.get();
			}

			exec.shutdownNow();

			long size = aWriter.getReader().size();
			Assert.assertTrue("Invalid size: " + size, size >= 0);
		}
		finally {
			exec.shutdownNow();
			IndexUtils.closeQuietly(aWriter);
			IndexUtils.closeQuietly(conn);
			IndexUtils.closeQuietly(index);	
		}
	}	
	
	/**
	 * For the Disk configurations the option is 100. The first batch holds 98 quads (i, 1, 1) for
	 * i from 0 to 97, and (1, 1, 1) appears at i = 1 and again as the 99th value. The second batch
	 * holds 100 quads (1, i, 1) and repeats (1, 1, 1) at i = 1. After each batch the pending view
	 * must still contain (1, 1, 1).
	 */
	@Test
	public void queryUncommittedWothDuplicates() throws Exception {
		Index index = create();
		IndexConnection conn = index.openConnection();
		int size = index.getOptions().get(DiskOptions.UPDATE_BUFFER_SIZE);
		try {
			IndexWriter writer = conn.getWriter();
			writer.begin();
			
			IndexUpdater<Quad> adder = writer.add();
			for (int i =0; i<size-2;i++ ) {
				adder.value(Quads.create(i,1,1));
			}
			adder.value(Quads.create(1,1,1));
			adder.finish();

			Assert.assertTrue(writer.getReader().getTernaryIndex(IndexOrder.SPO).contains(Quads.create(1,1,1)));


			adder = writer.add();
			for (int i =0; i<size;i++ ) {
				adder.value(Quads.create(1,i,1));
			}
			adder.finish();

			Assert.assertTrue(writer.getReader().getTernaryIndex(IndexOrder.SPO).contains(Quads.create(1,1,1)));
			
			writer.commit();

		}
		finally {
			conn.close();
		}

		index.close();
	}
}
