package com.selrobex.drasator.dht;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Block and page sizes of the hash tables and value files are rounded to powers of two.
 */
public class HashUtilTest {

	@Test
	public void nextPowerOf2RoundsUpAndKeepsPowers() {
		assertEquals(1, HashUtil.nextPowerOf2(0));
		assertEquals(1, HashUtil.nextPowerOf2(1));
		assertEquals(8, HashUtil.nextPowerOf2(8));
		assertEquals(16, HashUtil.nextPowerOf2(9));
		assertEquals(1 << 20, HashUtil.nextPowerOf2((1 << 19) + 1));
		assertEquals(3, HashUtil.log2(HashUtil.nextPowerOf2(5)));
	}
}
