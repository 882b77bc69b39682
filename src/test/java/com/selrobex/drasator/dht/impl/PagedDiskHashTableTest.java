/*
 * Exercises PagedDiskHashTable through its builder. One test runs the same fill, update and reopen
 * check for each of four builder configurations. The other empties a table through its iterator.
 * Keys are i times 7919 as four bytes and values are i as eight bytes, so each value read back
 * names the key it was stored under.
 */
package com.selrobex.drasator.dht.impl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.EntryUpdater;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The paged disk hash table that keeps the dictionary's hash-to-id entries: with every kind of page, entries
 * survive page splits and a reopen, and an update lock reads and writes the entry of one key.
 */
public class PagedDiskHashTableTest {

	private static byte[] key(int i) {
		// For the i used here (up to 5000, giving 39,595,000) the product does not overflow an
		// int, so every key is distinct.
		return Ints.toByteArray(i * 7919);
	}

	@Test
	public void entriesSurviveGrowthAndReopen() throws Exception {
		// The configurations are the default builder, compact entries, compact entries on direct
		// pages, and fixed four-byte keys on direct pages, which matches the length of key().
		final List<UnaryOperator<PagedDiskHashTableBuilder>> aPageKinds = Arrays.asList(
				theBuilder -> theBuilder,
				theBuilder -> theBuilder.compactEntry(true),
				theBuilder -> theBuilder.compactEntry(true).pageType(PagedDiskHashTableBuilder.PageType.DIRECT),
				theBuilder -> theBuilder.fixedKeyLength(Integer.BYTES).pageType(PagedDiskHashTableBuilder.PageType.DIRECT));
		for (UnaryOperator<PagedDiskHashTableBuilder> aPageKind : aPageKinds) {
			entriesSurviveGrowthAndReopen(aPageKind);
		}
	}

	@Test
	public void iteratorRemoveVisitsEveryEntry() throws Exception {
		final Path aFile = Files.createTempDirectory("dht").resolve("dict.key");
		// clear(true) starts from an empty table.
		try (PagedDiskHashTable aTable = new PagedDiskHashTableBuilder(aFile).clear(true).initTableSizeInBytes(4096).pageSizeInBytes(4096).build()) {
			final Set<Integer> aExpected = new HashSet<>();
			for (int i = 0; i < 10; i++) {
				aTable.put(key(i), Longs.toByteArray(i));
				aExpected.add(i);
			}

			final Set<Integer> aSeen = new HashSet<>();
			for (Iterator<EntryCursor> aIter = aTable.iterator(); aIter.hasNext(); ) {
				aSeen.add((int) Longs.fromByteArray(aIter.next().value()));
				// Each entry is removed while iterating. Afterwards every get must return null,
				// and every value must have been seen once.
				aIter.remove();
			}
			assertEquals(aExpected, aSeen);
			for (int i = 0; i < 10; i++) {
				assertNull(aTable.get(key(i)));
			}
		}
	}

	private void entriesSurviveGrowthAndReopen(final UnaryOperator<PagedDiskHashTableBuilder> thePageKind) throws Exception {
		final Path aDir = Files.createTempDirectory("dht");
		final Path aFile = aDir.resolve("dict.key");
		// Five thousand entries on 512-byte pages, starting from a 4096-byte table, make the table
		// grow.
		final int aCount = 5000;

		// clear(true) applies only to the first open. The reopen below leaves it out, so it reads
		// what this block stored.
		try (PagedDiskHashTable aTable = thePageKind.apply(new PagedDiskHashTableBuilder(aFile)).clear(true).initTableSizeInBytes(4096).pageSizeInBytes(512).build()) {
			for (int i = 0; i < aCount; i++) {
				aTable.put(key(i), Longs.toByteArray(i));
			}
			// an existing key is not replaced by putIfAbsent, which returns the stored value
			assertArrayEquals(Longs.toByteArray(3), aTable.putIfAbsent(key(3), Longs.toByteArray(-1)));
			// remove returns the old value, and key 4 must be absent after the reopen.
			assertArrayEquals(Longs.toByteArray(4), aTable.remove(key(4)));

			// key(5000) was never put, so the updater reads null and then stores 5000. It is
			// released in finally even if an assertion fails.
			final EntryUpdater aUpdater = aTable.lockForUpdate(key(aCount));
			try {
				assertNull(aUpdater.get());
				aUpdater.put(Longs.toByteArray(aCount));
			}
			finally {
				aUpdater.release();
			}
			// Persisted before close, so the reopen can check these entries.
			aTable.persist();
		}

		// The same configuration is applied again when the file is reopened.
		try (PagedDiskHashTable aTable = thePageKind.apply(new PagedDiskHashTableBuilder(aFile)).build()) {
			// 5000 puts, minus key 4, plus key 5000 from the updater, leaves 5000 entries.
			assertEquals(aCount, aTable.size());
			// The loop runs up to aCount to include key 5000. Key 3 must still hold 3, because
			// putIfAbsent did not replace it.
			for (int i = 0; i <= aCount; i++) {
				if (i == 4) {
					assertNull(aTable.get(key(i)));
				}
				else {
					assertArrayEquals("key " + i, Longs.toByteArray(i), aTable.get(key(i)));
				}
			}
		}
	}
}
