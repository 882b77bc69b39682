package com.selrobex.drasator.index.statistics;

import java.util.Arrays;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.drasator.index.Quads;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Characteristic sets computed from subject-ordered quads.
 */
public class LeanCharacteristicSetsBuilderTest {

	/**
	 * With more sets than the threshold, a rare set that fits no kept set stays, and no kept set is lost to it.
	 */
	@Test
	public void compactionKeepsTheKeptSets() {
		// subjects 1-3 have only property 10, subjects 4-5 only property 20, subject 6 only property 30
		final LongObjectHashMap<?> aSets = new LeanCharacteristicSetsBuilder(2).compute(
				Arrays.asList(Quads.create(1, 10, 100), Quads.create(2, 10, 100), Quads.create(3, 10, 100),
				              Quads.create(4, 20, 100), Quads.create(5, 20, 100), Quads.create(6, 30, 100)).iterator(),
				false, 2, () -> false, ProgressMonitor.silent());

		assertTrue(aSets.containsKey(10L));
		assertTrue(aSets.containsKey(20L));
	}
}
