/*
 * Runs the disk dictionary tests with useSHA false, so DICT_MINIMIZE is enabled.
 */
package com.selrobex.drasator.dht.dictionary;

import java.io.IOException;

public class DiskMappingDictionaryTest extends AbstractDiskMappingDictionaryTest {

	public DiskMappingDictionaryTest(Boolean theInlining) throws IOException {
		super(theInlining, false);
	}
}
