/*
 * Shared tests for the disk-backed HashDictionary, with DICT_MINIMIZE set to the opposite of the
 * useSHA flag each subclass passes. The inherited MappingDictionaryTest cases get their dictionary
 * from createDictionary, and iterationTest checks that a built dictionary iterates its values in
 * first-mapped order.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IterableTestUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionaryTest;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

public abstract class AbstractDiskMappingDictionaryTest extends MappingDictionaryTest {

	/**
	 * Selects the dictionary option: DICT_MINIMIZE is set to !useSHA in both createDictionary and
	 * iterationTest.
	 */
	private final boolean useSHA;

	public AbstractDiskMappingDictionaryTest(Boolean theInlining, boolean useSHA) throws IOException {
		super(theInlining);
		this.useSHA = useSHA;
	}

	@Override
	public MappingDictionary createDictionary() throws IOException {
		return new HashDictionary(IndexTestUtils.DIR, Metadata.create().set(DiskOptions.DICT_MINIMIZE, !useSHA));
	}

	@Test
	public void iterationTest() throws IOException {
		MappingDictionaryBuilder builder = new HashDictionary.Builder(IndexTestUtils.DIR, Metadata.create()
				.set(DiskOptions.DICT_MINIMIZE, !useSHA).set(ValueFile.SEGMENT_SIZE, 1024));

		int size = 10_000;

		// The seed comes from the clock, so each run maps a different random set of values.
		long seed = System.currentTimeMillis();
		valueGenerator.getRandom().setSeed(seed);

		List<Value> values = Lists.newArrayList();

		URI ns = Values.uri(valueGenerator.getNameSpaces()[0]);

		// The namespace URI is mapped before any generated value, so it must come first in the
		// iteration.
		values.add(ns);
		builder.map(ns);

		for (int i = 0; i < size; i++) {
			Value value = valueGenerator.next();
			values.add(value);
			builder.map(value);
		}

		dict = builder.build();

		// Keeps only the first occurrence of each repeated value, matching the expectation that
		// the dictionary yields each distinct value once. For example, mapping a, b, a gives a, b.
		values = Lists.<Value> newArrayList(Sets.<Value> newLinkedHashSet(values));

		IterableTestUtils.assertEqualsOrdered(dict.iterator(), values.iterator());
	}
}
