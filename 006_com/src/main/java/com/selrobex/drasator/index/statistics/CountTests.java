/*
 * Checks that ExactStatistics.Count.encode packs subject, predicate and object counts into one
 * long, and that the decoded Count reads each of them back unchanged. The tests cover each count
 * alone at its largest tested value and several pairs of counts.
 */
package com.selrobex.drasator.index.statistics;

import org.junit.Assert;
import org.junit.Test;

public class CountTests {

	@Test
	public void testS() {
		exactRoundTrip(1, 0, 0);
		exactRoundTrip(10, 0, 0);
		exactRoundTrip(100000, 0, 0);
		exactRoundTrip((1 << 30) - 1, 0, 0);
	}

	@Test
	public void testP() {
		exactRoundTrip(0, 10, 0);
		exactRoundTrip(0, 1000, 0);
		// (1 << 31) - 1 wraps in int arithmetic and yields Integer.MAX_VALUE, the largest
		// predicate and object value tested. Subject counts go only up to (1 << 30) - 1.
		exactRoundTrip(0, (1 << 31) - 1, 0);
	}

	@Test
	public void testO() {
		exactRoundTrip(0, 0, 1);
		exactRoundTrip(0, 0, 10);
		exactRoundTrip(0, 0, 100000);
		exactRoundTrip(0, 0, (1 << 31) - 1);
	}

	@Test
	public void testSO() {
		exactRoundTrip(1, 0, 1);
		exactRoundTrip(10, 0, 10);
		exactRoundTrip(100000, 0, 100000);
		exactRoundTrip((1 << 30) - 1, 0, (1 << 30) - 1);
	}

	@Test
	public void testSP() {
		exactRoundTrip(1, 1, 0);
		exactRoundTrip(10, 10, 0);
		exactRoundTrip(100000, 100000, 0);
		exactRoundTrip(1000, (1 << 31) - 1, 0);
	}

	public void exactRoundTrip(long s, long p, long o) {
		long encoded = ExactStatistics.Count.encode(s, p, o);
		ExactStatistics.Count count = ExactStatistics.Count.decode(encoded);
		Assert.assertEquals(s, count.getS(encoded));
		Assert.assertEquals(p, count.getP(encoded));
		Assert.assertEquals(o, count.getO(encoded));
	}


}
