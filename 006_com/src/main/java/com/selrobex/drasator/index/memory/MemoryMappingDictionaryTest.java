/*
 * Runs the shared mapping dictionary tests against a MemoryMappingDictionary, passing the inlining
 * flag straight through to the parent test class.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.IOFile;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryTest;

import java.io.IOException;

/**
 * Tests for the {@link MappingDictionary} created from the memory index
 *
 */
public class MemoryMappingDictionaryTest extends MappingDictionaryTest {

	public MemoryMappingDictionaryTest(Boolean theInlining) throws IOException {
		super(theInlining);
	}

	@Override
	public MappingDictionary createDictionary() throws IOException {

		// The backing file is named after this test class inside the shared test directory and
		// opened read-write, so the dictionary can write to it.
		return new MemoryMappingDictionary(IndexTestUtils.DIR.getFile(MemoryMappingDictionaryTest.class.getName(), IOFile.Mode.READ_WRITE));
	}
}
