package com.selrobex.drasator.index.memory;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.AbstractIndexTests;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.BNodeImpl;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.NumericLiteralImpl;
import org.openrdf.model.impl.URIImpl;

/**
 * Every test runs once for each option set returned by parameters().
 */
@RunWith(value = Parameterized.class)
public class MemIndexPersistTest extends AbstractIndexTests {

	@Parameterized.Parameters
	public static Collection<Object[]> parameters() throws Exception {
		// Run once with DIFF_INDEX_MIN_LIMIT at 0 and once at -1.
		Metadata enableDiffIndex = Metadata.of(IndexOptions.DIFF_INDEX_MIN_LIMIT, 0);
		Metadata disableDiffIndex = Metadata.of(IndexOptions.DIFF_INDEX_MIN_LIMIT, -1);
		
		Object[][] aParams = new Object[][] { {enableDiffIndex}, {disableDiffIndex} };
		return Arrays.asList(aParams);
	}	
	
	/**
	 * The first five quads are bulk loaded by buildTestIndex; tests add the last three (indexes 5
	 * to 7) afterwards.
	 */
	protected static final Quad[] QUADS = new Quad[] {
		Quads.create(1,1,1),
		Quads.create(2,2,2),
		Quads.create(3,3,3),
		Quads.create(4,4,4),
		Quads.create(5,5,5),
		Quads.create(6,6,6),
		Quads.create(7,7,7),
		Quads.create(8,8,8)
	};

	/**
	 * The option set for this run is applied over a copy of MEM_LOADER_OPTIONS.
	 */
	public MemIndexPersistTest(Metadata theOptions) {
		super(MEM_LOADER_OPTIONS.copy().setAll(theOptions));
	}

	
	/**
	 * With SYNC on, the build alone must leave the five loaded quads readable from
	 * IndexTestUtils.DIRECTORY.
	 */
	@Test
	public void testAutoPersistAfterBuild() throws Exception, IOException, InterruptedException {
		
		// build the index and persist it
		Index aIndex = buildTestIndex(true);
		
		// now read in that index that we just wrote
		BAIndex aIndexCopy = (BAIndex) TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);
		
		// and make sure its the same
		IndexTestUtils.assertIndexEquals(aIndexCopy
						 ,Arrays.copyOfRange(QUADS, 0, 5));
		
		IndexUtils.closeQuietly(aIndex);
		IndexUtils.closeQuietly(aIndexCopy);
	}
	
	/**
	 * With SYNC on, the later adds are expected on disk right away, so the copy is read without
	 * waiting.
	 */
	@Test
	public void testAutoPersistSync() throws Exception, IOException, InterruptedException {
		
		// build the index and persist it
		Index aIndex = buildTestIndex(true);
		
		// add some more statements
		add(aIndex, Arrays.copyOfRange(QUADS, 5, 8));
		
		// now read in that index that we just wrote
		BAIndex aIndexCopy = (BAIndex) TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);
		
		// and make sure its the same
		IndexTestUtils.assertIndexEquals(aIndexCopy
						 ,QUADS);
		
		IndexUtils.closeQuietly(aIndex);
		IndexUtils.closeQuietly(aIndexCopy);

	}
	
	/**
	 * With SYNC off, persistence happens later, so the test sleeps before reading the copy back.
	 */
	@Test
	public void testAutoPersistWithDelay() throws Exception {
		
		// Only sets the sleep below: 5000 * 1.25 = 6250 ms.
		long aDelay = 5000;
		
		// build the index and persist it
		Index aIndex = buildTestIndex(false);
		
		// add some more statements
		add(aIndex, Arrays.copyOfRange(QUADS, 5, 8));
		
		// wait for the specified amount of time for the persist operation to complete
		// we'll wait a little extra time though to make sure
		Thread.sleep((int)(aDelay * 1.25));
		
		// now read in that index that we just wrote
		BAIndex aIndexCopy = (BAIndex) TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);
		
		// and make sure its the same
		IndexTestUtils.assertIndexEquals(aIndexCopy
						 ,QUADS);
		
		IndexUtils.closeQuietly(aIndex);
		IndexUtils.closeQuietly(aIndexCopy);

	}
	
	/**
	 * Three separate commits must all reach the file within the 2000 ms wait.
	 */
	@Test
	public void testQueuedPersist() throws Exception, IOException, InterruptedException {
		
		// build the index and persist it
		Index aIndex = buildTestIndex(false);
		
		// base time to wait for the persist operation to complete
		long aDelay = 1000;
		
		// add some more statements
		IndexConnection aConn = aIndex.openConnection();
		IndexWriter aWriter = aConn.getWriter();
		try
		{	// write 3 separate transactions
			aWriter.begin();
			add(aWriter, QUADS[5]);
			aWriter.commit();
			aWriter.begin();
			add(aWriter, QUADS[6]);
			aWriter.commit();
			aWriter.begin();
			add(aWriter, QUADS[7]);
			aWriter.commit();
		}
		finally
		{
			// Closed even if a begin or commit throws.
			aConn.close();
		}
		
		// wait for the specified amount of time for the persist operation to complete
		// we'll wait a little extra time though to make sure
		Thread.sleep(aDelay * 2);
		
		// now read in that index that we just wrote
		BAIndex aIndexCopy = (BAIndex) TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);
		
		// and make sure its the same
		IndexTestUtils.assertIndexEquals(aIndexCopy
						 ,QUADS);
		
		IndexUtils.closeQuietly(aIndex);
		IndexUtils.closeQuietly(aIndexCopy);

	}
	
	/**
	 * Ten threads each commit one quad; the expected set is the five loaded quads plus those ten.
	 */
	@Test
	public void testQueuedPersistMultithreaded() throws Exception, IOException, InterruptedException {
		
		// build the index and persist it
		Index aIndex = buildTestIndex(false);
		
		List<Quad> aExpected = Lists.newArrayList(Arrays.copyOfRange(QUADS, 0, 5));
		
		// base time to wait for the persist operation to complete
		long aDelay = 1000;
		
		// we'll spawn threads to update the Index
		// each thread will write a single value to it
		// then we'll wait for all the threads to finish
		// and then throw a contrived assertion about the state of the Index
		Collection<Thread> aThreads = Lists.newArrayList();
		int aThreadCount = 10;
		// With ten threads, i runs from 6 to 15, so thread names and quad ids never clash with the
		// loaded ids 1 to 5.
		for(int i = 6; i <= (5 + aThreadCount); i++)
		{
			IndexWriterThread aThread = new IndexWriterThread(aIndex, i);
			aThread.setName("IndexWriterThread." + i);
			aThread.start();
			aThreads.add(aThread);
			// Built directly rather than taken from QUADS, which only holds eight entries; the
			// context -1 matches what each thread writes.
			aExpected.add(Quads.create(i,i,i,-1));
		}

		// wait for the specified amount of time for the persist operation to complete
		// we'll wait a little extra time though to make sure
		Thread.sleep(aDelay * 3);
		
		for(Thread aThread : aThreads)
		{
			// Joining guarantees every commit has returned before the copy is read. Thread
			// failures are only printed, so a failed write shows up as an assertion mismatch.
			aThread.join();
		}
		
		// now read in that index that we just wrote
		BAIndex aIndexCopy = (BAIndex) TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);
		
		// and make sure its the same
		IndexTestUtils.assertIndexEquals(aIndexCopy
						 ,aExpected.toArray(new Quad[0]));
		
		IndexUtils.closeQuietly(aIndex);
		IndexUtils.closeQuietly(aIndexCopy);
	}	
	

	/**
	 * No assertion: this passes as long as nothing throws while one long open transaction keeps
	 * writing and background persistence may run.
	 */
	@Test
	public void testConcurrentModificationBug() throws Exception, InterruptedException {
		
		// The bulk load uses ids 0 to 9999.
		int size = 10000;
		
		// build the index and persist it
		Index aIndex = buildBigTestIndex(size, false);
		
		try
		{
			// write a single statement first
			int i = ++size;
			IndexConnection aConn = aIndex.openConnection();
			IndexWriter aWriter = aConn.getWriter();
			aWriter.begin();
			aWriter.add().value(Quads.create(i,i,i,-1)).finish();
			aWriter.commit();
			aConn.close();
			
			// wait a little before writing to the index again
			Thread.sleep(900);
			
			aConn = aIndex.openConnection();
			aWriter = aConn.getWriter();
			aWriter.begin();
			try
			{
				// write a statement to the index for a range of 10 seconds every 5 ms
				i = size++;
				long s = System.currentTimeMillis();
				while(System.currentTimeMillis() - s < 10000)
				{
					// The quad uses the id the dictionary assigns, not i.
					long id = aWriter.getMappings().add(DrasatorValueFactory.instance().createURI("urn:a" + i));
					aWriter.add().value(Quads.create(id,id,id,-1)).finish();
					i++;
					// Roughly 2000 writes over the 10 second window.
					Thread.sleep(5);
				}
			}
			finally
			{
				aConn.close();
			}
		}
		finally
		{
			aIndex.close();
		}
	}

    /**
     * Loads quads (i, i, i, -1) for i from 0 to theSize - 1. Only SYNC is set here, unlike
     * createLoader(boolean).
     */
    private Index buildBigTestIndex(int theSize, boolean theSync) throws Exception {

        IndexBulkLoader aLoader = createLoader(Metadata.of(IndexOptions.SYNC, theSync));

        for (int i = 0; i < theSize; i++) {
            aLoader.add(i, i, i, -1);
        }

        return aLoader.build();
    }

	/**
	 * Persistence is on and automatic statistics updates are off for every index built through
	 * this method.
	 */
	private IndexBulkLoader createLoader(boolean theSync) throws Exception {
		
		return createLoader(Metadata.create()
									.set(IndexOptions.PERSIST, true)
									.set(IndexOptions.SYNC, theSync)
									.set(IndexOptions.AUTO_STATS_UPDATE, false));
	}
	
	/**
	 * Loads QUADS[0] to QUADS[4] with their own contexts.
	 */
	private Index buildTestIndex(boolean theSync) throws Exception {
		IndexBulkLoader aLoader = createLoader(theSync);

		for (int i = 0; i < 5; i++) {
			Quad t = QUADS[i];
			aLoader.add(t.getX(), t.getY(), t.getZ(), t.getContext());
		}

		return aLoader.build();
	}
	
	/**
	 * Writes the quad (n, n, n, -1) for its index n in one transaction; an IndexException is
	 * printed, not rethrown.
	 */
	class IndexWriterThread extends Thread
	{
		private Index mMemIndex = null;
		private int mThreadIndex = -1;
		
		IndexWriterThread(Index theIndex, int theThreadIndex)
		{
			mMemIndex = theIndex;
			mThreadIndex = theThreadIndex;
		}
		
		@Override
		public void run()
		{
			IndexConnection aConn = null; 
			try
			{
				aConn = mMemIndex.openConnection();
				IndexWriter aWriter = aConn.getWriter();
				aWriter.begin();
				aWriter.add().value(Quads.create(mThreadIndex,mThreadIndex,mThreadIndex,-1)).finish();
				aWriter.commit();
			}
			catch(IndexException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// aConn is still null here if openConnection threw.
				IndexUtils.closeQuietly(aConn);
			}
		}
	}
	
	/**
	 * Covers a plain literal, a blank node, a URI and a numeric literal, so several value
	 * encodings go through persistence.
	 */
	@Test
	public void persistWithDictionary () throws Exception, IOException{
		Value a = new LiteralImpl("a");
		Value b = new BNodeImpl("b");
		URI c = new URIImpl("urn:c");
		Value d = new NumericLiteralImpl(4);
		
		URI prop = new URIImpl("urn:prop");
		
		IndexBulkLoader aLoader = createLoader(true);
		BAIndex index = (BAIndex) aLoader.build();

		IndexConnection conn = index.openConnection();
		IndexWriter writer = conn.getWriter();
		try{
			MappingDictionary dict = index.getMappings();
			writer.begin();
			writer.add().value(Quads.create(dict.getID(c), dict.getID(prop), dict.getID(b),-1))
						.value(Quads.create(dict.getID(c), dict.getID(prop), dict.getID(a),-1))
						.value(Quads.create(dict.getID(prop), dict.getID(c), dict.getID(d),-1))
						.finish();
			
			writer.commit();
			
		}finally{
			conn.close();
		}

		// SYNC is on, so the copy is read right after the commit.
		Index otherIndex = TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);
		
	    IndexTestUtils.assertIndexEquals(index, otherIndex);
	    
	    IndexUtils.closeQuietly(index);
	    IndexUtils.closeQuietly(otherIndex);
	}

}
