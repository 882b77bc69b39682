/*
 * Runs every test against tables built by PagedDiskHashTableBuilder for each page type OFF_HEAP,
 * DIRECT and MMAP. Each test starts from a cleaned IndexTestUtils.DIR and a fresh table with
 * 8-byte keys, 256-byte pages and a 64 KB cache, and after() closes whichever table dht last
 * holds. Keys are longs and values variable-length longs; several tests persist or close, then
 * rebuild a table from the same file to check that entries survive reopening. Fixed seeds make
 * each random run repeatable.
 */
package com.selrobex.drasator.dht;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.index.IndexTestUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(Parameterized.class)
public class DiskHashTableTest {

	/**
	 * Keys use LONG, paired with the builder's fixedKeyLength(8); values use the variable-length
	 * VAR_LONG.
	 */
	private Serializers.LongSerializer KEY = Serializers.LONG;
	private Serializers.VarLongSerializer VAL = Serializers.VAR_LONG;
	protected DiskHashTable dht;
	/**
	 * Fixed seed makes the random key sequence repeat across runs; failure messages print it.
	 */
	protected long randomSeed = 1385409765857L;

	protected Random random = new Random(randomSeed);

	private final PagedDiskHashTableBuilder.PageType pageType;

	/**
	 * Each row is one constructor argument, so every test runs once per page type.
	 */
	@Parameterized.Parameters
	public static Collection<Object[]> FACTORIES() {
		return Arrays.asList(new Object[][]{
				{PagedDiskHashTableBuilder.PageType.OFF_HEAP},
				{PagedDiskHashTableBuilder.PageType.DIRECT},
				{PagedDiskHashTableBuilder.PageType.MMAP}
		});
	}

	public DiskHashTableTest(PagedDiskHashTableBuilder.PageType pageType) {
		this.pageType = pageType;
	}

	public DiskHashTable createDictionary()
			throws IOException {
		// Calling this again on the same path reopens the stored table; stressTest's 100000 8-byte
		// keys (800000 bytes) far exceed the 64 KB cache.
		return new PagedDiskHashTableBuilder(new File(IndexTestUtils.DIR + "/data.dht"))
				.pageType(pageType)
				.fixedKeyLength(8)
				.pageSizeInBytes(256)
				.maxCacheSizeInBytes(1024*64)
				.build();
	}

	@Before
	public void before()
			throws IOException {
		// Clearing the directory first gives every test an empty table instead of the previous
		// test's file.
		IndexTestUtils.clean();
		dht = createDictionary();
	}

	@After
	public void after()
			throws IOException {
		if (dht != null) {
			dht.close();
		}
	}

	/**
	 * Checks absent-key results, then put and putIfAbsent keeping the first value, and, after
	 * persist and rebuild, that remove returns the old value and leaves the key absent.
	 */
	@Test
	public void basics()
			throws IOException {
		long key = random.nextLong();

		assertFalse(dht.contains(KEY.serialize(key)));
		assertNull(dht.get(KEY.serialize(key)));
		assertNull(dht.remove(KEY.serialize(key)));

		long val = random.nextLong();

		assertNull(dht.put(KEY.serialize(key), VAL.serialize(val)));
		assertTrue(dht.contains(KEY.serialize(key)));
		assertEquals(val, (long) VAL.deserialize(dht.get(KEY.serialize(key))));
		assertEquals(val, (long) VAL.deserialize(dht.putIfAbsent(KEY.serialize(key), VAL.serialize(random.nextLong()))));
		assertTrue(dht.contains(KEY.serialize(key)));
		assertEquals(val, (long)VAL.deserialize(dht.get(KEY.serialize(key))));

		dht.persist();

		// Rebuilt after persist without close, so persist alone must make the entry visible.
		dht = createDictionary();
		assertTrue(dht.contains(KEY.serialize(key)));
		assertEquals(val, (long) VAL.deserialize(dht.get(KEY.serialize(key))));
		assertEquals(val, (long) VAL.deserialize(dht.putIfAbsent(KEY.serialize(key), VAL.serialize(random.nextLong()))));
		assertEquals(val, (long) VAL.deserialize(dht.remove(KEY.serialize(key))));
		assertFalse(dht.contains(KEY.serialize(key)));
		assertNull(dht.get(KEY.serialize(key)));
		assertNull(dht.remove(KEY.serialize(key)));

	}

	/**
	 * Unlike basics, close alone, without persist, must keep the entry after rebuilding.
	 */
	@Test
	public void closeReopen()
			throws IOException {
		long key = random.nextLong();
		long val = random.nextLong();

		assertNull(dht.put(KEY.serialize(key), VAL.serialize(val)));
		assertEquals(val, (long)VAL.deserialize(dht.get(KEY.serialize(key))));

		dht.close();

		dht = createDictionary();

		assertEquals(val, (long)VAL.deserialize(dht.get(KEY.serialize(key))));
	}



	/**
	 * Each random key is stored with its insertion index as value, so keys.get(i) must read back
	 * i; an absent entry reads as -1.
	 */
	@Test
	public void stressTest()
			throws IOException {
		final int size = 100000;

		LongArrayList keys = new LongArrayList();

		for (int i = 0; i < size; i++) {
			long key = random.nextLong();
			keys.add(key);
			dht.put(KEY.serialize(key), VAL.serialize(i));

			// About half the iterations spot-check a random earlier key mid-build.
			if (random.nextBoolean()) {
				int keyIndex = random.nextInt(keys.size());
				long keyToCheck = keys.get(keyIndex);

				final byte[] actualBytes = dht.get(KEY.serialize(keyToCheck));
				final long actualValue = actualBytes == null ? -1 : VAL.deserialize(actualBytes);
				if (keyIndex != actualValue) {
					assertEquals("Failed with random seed: " + randomSeed + " at index " + i + " for key " + keyToCheck, keyIndex, actualValue);
				}
			}
		}

		for (int i = 0; i < keys.size(); i++) {
			long expectedValue = i;
			long keyToCheck = keys.get((int)expectedValue);
			final byte[] actualBytes = dht.get(KEY.serialize(keyToCheck));
			final long actualValue = actualBytes == null ? -1 : VAL.deserialize(actualBytes);
			assertEquals("Failed with random seed: " + randomSeed + " for " + i, expectedValue, actualValue);
		}

		dht.persist();

		dht = createDictionary();

		for (int i = 0; i < keys.size(); i++) {
			long expectedValue = i;
			long keyToCheck = keys.get((int)expectedValue);
			final byte[] actualBytes = dht.get(KEY.serialize(keyToCheck));
			final long actualValue = actualBytes == null ? -1 : VAL.deserialize(actualBytes);

			assertEquals("Failed with random seed: " + randomSeed + " for " + i, expectedValue, actualValue);
		}
	}

	/**
	 * Six threads share one table and one Random, inserting with putIfAbsent and recording in
	 * per-thread maps the value that ended up stored; the main thread then rechecks every recorded
	 * pair.
	 */
	@Test
	public void concurrentAccess()
			throws IOException {
		int size = 50000;
		int threadCount = 6;

		long seed = 1385403090037l;
		final Random random = new Random(seed);

		final List<Map<Long, Long>> testValues = Lists.newArrayList();
		final AtomicReference<String> errorMsg = new AtomicReference<String>();

		final Thread[] updateThreads = new Thread[threadCount];

		for (int i = 0; i < updateThreads.length; i++) {
			final int threadId = i;
			final Map<Long, Long> threadValues = Maps.newHashMap();
			testValues.add(threadValues);

			updateThreads[i] = new Thread("Update" + threadId) {
				@Override
				public void run() {
					try {
						for (int i = 0; i < 50000 && errorMsg.get() == null; i++) {
							long key = 1 + random.nextInt(Integer.MAX_VALUE - 1);
							// Values encode the thread: with 6 threads, thread 2's first value is
							// 6*1+2 = 8 and thread 3's is 9, so value modulo 6 is the thread id.
							long value = threadCount * (i + 1) + threadId;

							final byte[] keyBytes = KEY.serialize(key);
							final byte[] valueBytes = VAL.serialize(value);


							// If another thread stored the key first, the winner's value becomes
							// the expected one.
							final byte[] prevBytes = dht.putIfAbsent(keyBytes, valueBytes);

							if (prevBytes != null) {
								value = VAL.deserialize(prevBytes);
							}

							threadValues.put(key, value);

							final byte[] actualBytes = dht.get(keyBytes);
							final long actualValue = actualBytes == null ? -1 : VAL.deserialize(actualBytes);
							if (actualValue != value) {
								dht.get(keyBytes);

								Assert.fail("key=" + key + " val=" + value + " actual=" + actualValue + " prev=" + Arrays.toString(prevBytes) + " page=" + ((HashFunction)dht).hash(keyBytes, 0, keyBytes.length));
							}
						}
					} catch (Throwable e) {
						// Failures in a worker thread would not fail the test by themselves, so
						// they are recorded and asserted by the main thread after join.
						errorMsg.set("Thread " + threadId + " failed with random seed: " + seed + " Exception: " + e.getMessage());
						e.printStackTrace();
					}
				}
			};
			updateThreads[i].start();
		}

		for (int i = 0; i < updateThreads.length; i++) {
			try {
				updateThreads[i].join();
			} catch (InterruptedException e) {
				e.printStackTrace();

			}
		}

		if (errorMsg.get() != null) {
			System.err.println(errorMsg.get());
		}
		Assert.assertNull("Error with random seed: " + seed + ": " + errorMsg.get(), errorMsg.get());

		for (Map<Long, Long> threadTestValues : testValues) {
			for (Map.Entry<Long, Long> testEntry : threadTestValues.entrySet()) {
				long testKey = testEntry.getKey();
				long testValue = testEntry.getValue();
				final byte[] bytes = dht.get(KEY.serialize(testKey));
				final long actualValue = bytes == null ? -1 : VAL.deserialize(bytes);

				if (testValue != actualValue) {
					dht.get(KEY.serialize(testKey));
					Assert.assertEquals("Failed with random seed: " + seed + " for " + testKey, testValue, actualValue);
				}
			}
		}

	}

	/**
	 * Inserts keys 1 to 100 with doubled values, checks size, then removes each iterated key from
	 * a reference map, which must end empty so no entry was missed.
	 */
	@Test
	public void iterate()
			throws IOException {

		final LongLongMap map = new LongLongOpenHashMap();


		int n = 100;
		for (int i = 1; i <= n; i++) {
			dht.put(KEY.serialize(i), VAL.serialize(i * 2));
			map.put(i, i * 2);
		}

		Assert.assertEquals(n, dht.size());

		int i = 0;
		for (EntryCursor cursor : dht) {
			System.err.println((i++) + " " + cursor);
		}

		for (EntryCursor cursor : dht) {
			long key = KEY.deserialize(cursor.key());
			long val = VAL.deserialize(cursor.value());

			long expected = map.remove(key);
			Assert.assertEquals("Failed for key " + key + " " + val, expected, val);
		}

		Assert.assertTrue("Not empty: (" + map.size()+") " + map, map.isEmpty());
	}
}
