package com.selrobex.drasator.reasoning.equality;

import com.carrotsearch.hppc.LongLongHashMap;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The owl:sameAs closure that equality reasoning rests on: equal values share one canonical, the largest id of their
 * class, and each value answers for all the values of its class.
 */
public class RocksEqualityIndexTest {

	@Test
	public void sameAsStatementsJoinIntoClassesWithOneCanonical() throws Exception {
		// 1 sameAs 2, 3 sameAs 2, 5 sameAs 4
		final LongLongHashMap aParents = new LongLongHashMap();
		RocksEqualityIndex.union(aParents, 1, 2);
		RocksEqualityIndex.union(aParents, 3, 2);
		RocksEqualityIndex.union(aParents, 5, 4);

		final EqualityIndexConnection aConn = new RocksEqualityIndex(null, Metadata::create, RocksEqualityIndex.tuples(aParents)).openConnection();

		assertEquals(3, aConn.getCanonical(1));
		assertEquals(3, aConn.getCanonical(2));
		assertEquals(5, aConn.getCanonical(4));
		assertEquals(6, aConn.getCanonical(6));

		final Set<Long> aEquivalents = new HashSet<>();
		try (CloseableLongIterator aIt = aConn.getEquivalents(1)) {
			while (aIt.hasNext()) {
				aEquivalents.add(aIt.next());
			}
		}
		assertEquals(ImmutableSet.of(1L, 2L, 3L), aEquivalents);
	}
}
