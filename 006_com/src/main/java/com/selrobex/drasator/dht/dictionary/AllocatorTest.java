package com.selrobex.drasator.dht.dictionary;

import org.junit.Assert;
import org.junit.Test;

/**
 * Allocator Tests
 * <p/>
 *  TODO
 *  Add a variation on these tests that deserialises the allocator after each allocate operation. This will ensure
 *  the de/serialisation is performing as expected.
 * </p>
 */
public class AllocatorTest {

	@Test
	public void mixedTest() {

		FreeableAllocator allocator = new FreeableAllocator(3, 3, 50);
		allocator.setMinFreeBlockSize(2);

		long id1 = allocator.allocate(14);
		Assert.assertEquals(3, id1);

		long id2 = allocator.allocate(12);
		Assert.assertEquals(17, id2);

		long id3 = allocator.allocate(20);
		Assert.assertEquals(29, id3);

		long id4 = allocator.allocate(10);
		// 29 + 20 = 49 leaves 1 byte before 50, so the 10 bytes start at the next boundary, 50.
		Assert.assertEquals(50, id4);

		allocator.free(id2, 12);

		long id5 = allocator.allocate(4);
		// The 4 bytes reuse the start of the freed 12 at 17, which leaves 8 free bytes at 21.
		Assert.assertEquals(17, id5);

		long id6 = allocator.allocate(10);
		// 10 does not fit in the 8 free bytes at 21, so it goes after id4: 50 + 10 = 60.
		Assert.assertEquals(60, id6);

		allocator.free(id3, 20);

		long id7 = allocator.allocate(9);
		// 9 bytes exceed the 8 free at 21, so landing at 21 shows the freed 20 at 29 was merged
		// with them.
		Assert.assertEquals(21, id7);
	}

	@Test
	public void blockTransitions() {

		// initialise the allocator to start allocating at 3 bytes, with a block size of 64
		AppendOnlyAllocator allocator = new AppendOnlyAllocator(3, 3, 64);

		// allocate in the first block
		long id1 = allocator.allocate(14);
		Assert.assertEquals(3, id1);

		// still in the first block (remaining bytes 64 - 3 - 14)
		long id2 = allocator.allocate(12);
		Assert.assertEquals(17, id2);

		// still fits in the first block
		long id3 = allocator.allocate(20);
		Assert.assertEquals(29, id3);

		// remaining bytes in the first block are 64 - (29 + 20) = 15, so this moves to the next block
		long id4 = allocator.allocate(20);
		Assert.assertEquals(64, id4);

		long id5 = allocator.allocate(40);
		// 64 + 20 = 84.
		Assert.assertEquals(84, id5);

		// does not fit in the rest of the second block, so starts on the next block boundary
		long id6 = allocator.allocate(30);
		Assert.assertEquals(128, id6);


	}

}
